package net.ralvimex.scorpioplayer2027.engine;

public final class R {
    private R() {}
}
