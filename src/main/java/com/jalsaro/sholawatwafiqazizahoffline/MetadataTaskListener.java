package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Receives the result of a MetadataTask.
 */
public interface MetadataTaskListener extends TrackInfoTaskListener {
}
