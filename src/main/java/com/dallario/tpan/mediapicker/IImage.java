package com.dallario.tpan.mediapicker;

/**
 * An item of an IImageList.
 */
public interface IImage {
}
