package com.lorlazo.app;

public final class R {
}
