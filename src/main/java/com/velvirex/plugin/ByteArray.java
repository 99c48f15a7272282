/*
 * Holds a byte array by reference and returns that same array.
 */
package com.velvirex.plugin;

/**
 * Carries a byte[] to Unity's side.
 */
public class ByteArray {
	private byte[] data;

	public ByteArray(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
