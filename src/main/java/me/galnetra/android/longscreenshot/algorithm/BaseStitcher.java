/*
 * Base for stitchers: a subclass links StitchNode entries into nodes, then composeResults turns
 * them into the ordered slices kept in results. Each node's overlap crop comes from StitchNode.
 * The Offsets bar heights are split off the first and last slices. joinPaths gives a slice list to
 * native code, which writes one output image.
 */
package me.galnetra.android.longscreenshot.algorithm;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.helper.FileUtils;

public abstract  class BaseStitcher {
	protected  List<String> paths;

	protected Context context;

	protected ArrayList<String> results;

	protected List<StitchNode> nodes;

	public static int joinPaths(List<String> paths, String output) {
		String[] data = new String[paths.size()];
		paths.toArray(data);
		return JNI.joinImages(data, output);
	}

	public ArrayList<String> getResults() {
		return results;
	}

	public abstract void run();

	/**
	 * Build an ordered chain from nodes list, starting at the node without a predecessor.
	 */
	public static ArrayList<StitchNode> buildChain(List<StitchNode> nodes) {
		ArrayList<StitchNode> result = new ArrayList<>();
		StitchNode firstNode = null;
		for (StitchNode node: nodes) {
			if (node.prev == null) {
				firstNode = node;
				break;
			}
		}
		StitchNode iter = firstNode;
		if (iter != null) {
			result.add(iter);
			while (iter.next != null) {
				result.add(iter.next);
				iter = iter.next;
			}
		}
		return result;
	}

	/**
	 * Returns null and leaves results untouched when there are no nodes; nodes must already be in
	 * chain order. With nodes A, B, C and both offsets above zero, results ends as [A top, A rest,
	 * B, C rest, C bottom].
	 */
	protected List<String> composeResults() {
		if (nodes == null || nodes.size() == 0) {
			return null;
		}

		results = new ArrayList<>(nodes.size());
		for (int i = 0; i < nodes.size(); i++) {
			StitchNode node = nodes.get(i);
			if (!node.cropped) {
				String output = newTempPath();
				StitchNode.cropImage(node, output);
				node.croppedPath = output;
			}
			results.add(node.croppedPath);
		}
		// first node
		// head
		String firstPath = nodes.get(0).croppedPath;
		results.remove(0);
		String remainPath = newTempPath(); //remaining of first node
		String topPath = newTempPath(); //top part of first node
		// The rest is inserted at index 0 first, so the top part, inserted at index 0 afterwards,
		// lands ahead of it.
		JNI.crop(firstPath, 0, Offsets.getTopOffset(), topPath);
		JNI.crop(firstPath, Offsets.getTopOffset(), 0, remainPath);
		results.add(0, remainPath);
		if (Offsets.getTopOffset() > 0) {
			results.add(0, topPath);
		}

		// tail
		String lastPath = nodes.get(nodes.size() - 1).croppedPath;
		String remainBottomPath = newTempPath(); //remaining of last node
		String bottomPath = newTempPath(); //bottom part of last node
		results.remove(results.size() - 1);
		// Negative values count from the bottom edge: the navigation bar height is split off the last
		// image.
		JNI.crop(lastPath, 0, -Offsets.getBottomOffset(), remainBottomPath);
		JNI.crop(lastPath, -Offsets.getBottomOffset(), 0, bottomPath);
		results.add(remainBottomPath);
		if (Offsets.getBottomOffset() > 0) {
			results.add(bottomPath);
		}
		return results;
	}

	/**
	 * Synchronized because pairs are stitched on several pool threads at once; returning the
	 * existing node lets neighbouring pairs share their common image.
	 */
	protected synchronized StitchNode findOrAddNode(List<StitchNode> list, String path) {
		for (StitchNode stitchNode : list) {
			if (!TextUtils.isEmpty(stitchNode.path) && stitchNode.path.equals(path)) {
				return stitchNode;
			}
		}

		StitchNode node = new StitchNode(path);
		list.add(node);
		return node;
	}

	protected String newTempPath() {
		return FileUtils.getTempPath(context);
	}
}
