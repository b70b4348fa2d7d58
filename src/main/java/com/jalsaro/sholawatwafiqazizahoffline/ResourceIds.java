package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Resource ids the custom views read.
 */
public class ResourceIds {

    public static class Styleables {
        /**
         * Same array objects as R.styleable, under one name for the custom views.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
