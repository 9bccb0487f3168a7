package com.zenrirex.rblibv2.stickyListHeaders;

public final class R {
}
