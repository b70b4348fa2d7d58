package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * How podcast tracks are played: STREAM plays a web file from its URL until it is downloaded.
 */
public enum PlayerType {
    STREAM
}
