package com.zenrirex.rblibv2.retrofit;

public final class R {
}
