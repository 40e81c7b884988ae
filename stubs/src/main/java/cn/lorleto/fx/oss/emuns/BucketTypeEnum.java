// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.oss.emuns;

public enum BucketTypeEnum {
    PUBLIC
}
