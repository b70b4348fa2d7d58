package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * How podcast tracks are played; STREAM is the one kind this app has.
 */
public enum PlayerType {
    /**
     * The only value, so a switch on the type needs no other case.
     */
    STREAM
}
