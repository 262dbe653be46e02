package com.albezo.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a file stream into blocks of BLOCK_SIZE bytes, the last one shorter.
 */
public class BlockStreamWrapper {
	public static final int BLOCK_SIZE = 1024 * 1024;
	private InputStream ins;
	private int size;

	public BlockStreamWrapper(InputStream ins) {
		this.ins = ins;
		try {
			size = ins.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getBlockCount() {
		return (size + BLOCK_SIZE - 1) / BLOCK_SIZE;
	}

	public int getStreamSize() {
		return size;
	}

	/** Bytes sent once block index, of the given length, is sent. */
	public int getUploadedStream(int index, int length) {
		return index * BLOCK_SIZE + length;
	}

	/** Moves to the first byte of block index. */
	public void reset(InputStream ins, int index) {
		this.ins = ins;
		try {
			((FileInputStream) ins).getChannel().position((long) index * BLOCK_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads block index from the current position. */
	public byte[] readBlock(int index) {
		byte[] block = new byte[Math.min(BLOCK_SIZE, size - index * BLOCK_SIZE)];
		try {
			for (int n = 0, r; n < block.length && (r = ins.read(block, n, block.length - n)) > 0; n += r) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return block;
	}
}
