/*
 * Stitches screenshots into a sequence of non-overlapping slices. run sends each neighbouring pair
 * to native matching on a fixed pool. stitchPair turns each match into an Overlap that links two
 * nodes, and crops a middle image once both neighbours are known. After all pairs, the chain is
 * built and composeResults fills results.
 */
package me.galnetra.android.longscreenshot.algorithm;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.galnetra.android.longscreenshot.entity.ProgressMessage;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Scheduler;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.Observer;
import rx.schedulers.Schedulers;

public class StitchTask extends BaseStitcher {

	private float scale;

	public StitchTask(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
		// Matching runs on images scaled to about 500 pixels wide, capped at half size: 1080 wide
		// gives 0.463, while 720 wide gives 0.694, capped to 0.5.
		float imgScale = 500f / DisplayUtils.getScreenWidth();
		scale = imgScale > 0.5 ? 0.5f : imgScale;
	}

	@Override
	public void run() {
		if (paths == null || paths.size() == 0) {
			return;
		}

		// A single image is passed through as the only result, with no cropping.
		if (paths.size() == 1) {
			results =  new ArrayList<>();
			results.add(paths.get(0));
		} else {
			final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
			final Scheduler scheduler = Schedulers.from(pool);
			final List<StitchNode> stitchNodes = new ArrayList<>(paths.size());

			final AtomicInteger counter = new AtomicInteger(0);
			final long startTime = System.currentTimeMillis();
			// Stitch every neighbouring pair of images
			Observable.range(0, paths.size() - 1)
					.map(new Func1<Integer, Pair<String, String>>() {
						@Override
						public Pair<String, String> call(Integer index) {
							return new Pair<>(paths.get(index), paths.get(index + 1));
						}
					})
					.flatMap(new Func1<Pair<String, String>, Observable<Integer>>() {
						@Override
						public Observable<Integer> call(final Pair<String, String> pair) {
							return Observable.just(pair)
									.subscribeOn(scheduler)
									.map(new Func1<Pair<String, String>, Integer>() {
										@Override
										public Integer call(Pair<String, String> stringPair) {
											stitchPair(stitchNodes, stringPair.first, stringPair.second);
											counter.incrementAndGet();
											return counter.get();
										}
									});
						}
					}).doOnTerminate(new Action0() {
						@Override
						public void call() {
							// Each run has its own pool, whose threads end once every pair is done.
							pool.shutdown();
						}
					}).toBlocking()
					.subscribe(new Observer<Integer>() {
						@Override
						public void onCompleted() {
							Log.d("OpenCVStitcher", "Finish ALL time:" + (System.currentTimeMillis() - startTime));
							// The blocking subscription runs this on the calling thread before run
							// returns, so getResults sees the composed list.
							nodes = BaseStitcher.buildChain(stitchNodes);
							composeResults();
						}

						@Override
						public void onNext(Integer i) {
							EventBus.getDefault().post(new ProgressMessage(i, paths.size() - 1, ""));
							Log.d("OpenCVStitcher", "finished" + i);
						}

						@Override
						public void onError(Throwable throwable) {
							throw Exceptions.propagate(throwable);
						}
					});
		}
	}

	@Override
	public ArrayList<String> getResults() {
		return results;
	}

	private void stitchPair(List<StitchNode> nodes, String path1, String path2) {
		Overlap overlap = new Overlap(0, 0, 0);
		long start1 = System.currentTimeMillis();
		String data = JNI.stitch(path1, path2, scale);
		Log.d("OpenCVStitcher", "stitch用时: " + (System.currentTimeMillis() - start1));
		String[] results = data.split(",");
		// A first field other than "0" swaps the paths, so path1 always becomes the node placed
		// before path2.
		if (!"0".equals(results[0])) {
			String temp = path1;
			path1 = path2;
			path2 = temp;
		}
		overlap.max = 1;
		// Native values are on the scaled images; dividing by scale and adding 0.5 before
		// truncation rounds to full-size pixels, e.g. scale 0.5 with fields 300 and 100 gives
		// start 400 and offset 200.
		overlap.start = (int) ((Float.parseFloat(results[1]) - Float.parseFloat(results[2])) / scale + 0.5);
		overlap.offset = (int) (Float.parseFloat(results[2]) / scale + 0.5);
		// max is set to 1 just above, so every pair is linked.
		if (overlap.max != 0) {
			StitchNode node1 = findOrAddNode(nodes, path1);
			StitchNode node2 = findOrAddNode(nodes, path2);
			node1.next = node2;
			node2.prev = node1;
			node1.nextOverlap = overlap;
			node2.prevOverlap = overlap;
			// A middle node is cropped once its second overlap arrives, by whichever pair finishes
			// last; cropped tells composeResults to reuse croppedPath.
			if (node1.prevOverlap != null && node1.nextOverlap != null) {
				if (!node1.cropped) {
					String output = newTempPath();
					StitchNode.cropImage(node1, output);
					node1.cropped = true;
					node1.croppedPath = output;
				}
			}

			if (node2.prevOverlap != null && node2.nextOverlap != null) {
				if (!node2.cropped) {
					String output = newTempPath();
					StitchNode.cropImage(node2, output);
					node2.cropped = true;
					node2.croppedPath = output;
				}
			}
		}
	}
}
