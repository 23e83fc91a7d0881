package cn.com.talvevo.mctk.common;

public final class R {}
