/*
 * Plays a frame-timed animation for one type and variant, walking a time cursor through per-frame
 * durations taken from GameEngine tables and drawing that frame's parts. startAnimation loads the
 * durations and their total, seekFrame sets the current frame's time window, and advance moves the
 * cursor across frame boundaries, wrapping when looping or clamping at the end. paint shifts the
 * offsets by the caller's position and parks the Graphics in a static field while drawParts runs.
 * measure runs the same part walk in mode 3 to record part positions into the static anchorPoints
 * instead of drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
	private int typeId;
	private int variant;
	int animIndex;
	private int[] frameDurations;
	private int frameIndex;
	private int frameCount;
	/**
	 * Time window of the current frame; when direction is negative, frameEnd lies below
	 * frameStart.
	 */
	private int frameStart;
	private int frameEnd;
	private int frameTime;
	private int totalDuration;
	boolean visible = true;
	private boolean loop;
	private boolean scaled;
	private int direction;
	private int flipFlags;
	private int offsetX;
	private int offsetY;
	private int scalePercent;
	private static Graphics currentGraphics;
	/**
	 * Six x/y pairs filled by measure: slot 1 stores width and height, slots 2 to 6 store
	 * positions.
	 */
	static int[] anchorPoints = new int[12];
	private static short[][] partBuffer = new short[1][3];

	public AnimationPlayer()
	{
		this(0, 0);
	}

	public AnimationPlayer(int typeId, int variant)
	{
		this.typeId = typeId;
		this.variant = variant;
		this.scalePercent = 100;
		this.scaled = false;
		this.animIndex = -1;
	}

	public final boolean canPlay()
	{
		return GameEngine.isDataLoaded() && GameEngine.hasAnimation(typeId, variant) && frameDurations != null;
	}

	public final void setAnimation(int index)
	{
		startAnimation(index, loop, flipFlags);
	}

	public final void setAnimation(int index, boolean loopFlag)
	{
		startAnimation(index, loopFlag, flipFlags);
	}

	/**
	 * Sums the frame durations, so {100, 50, 150} gives totalDuration 300, then seeks to frame 0
	 * with window 0..100 and resets playback to forward.
	 */
	private void startAnimation(int index, boolean loopFlag, int flipFlagMask)
	{
		animIndex = index;
		frameDurations = GameEngine.animFrames[typeId][animIndex];
		frameCount = frameDurations.length;
		totalDuration = 0;

		for (int idx = 0; idx < frameCount; ++idx)
		{
			totalDuration += frameDurations[idx];
		}

		loop = loopFlag;

		seekFrame(1);
		frameTime = frameStart;

		direction = 1;
		flipFlags = flipFlagMask;
	}

	public final boolean advance(int deltaTime)
	{
		if (animIndex == -1)
		{
			return false;
		}

		if (isFinished() || deltaTime == 0)
		{
			return false;
		}

		// Example with durations {100, 50}: frameTime 90 plus delta 70 is 160, which moves to
		// frame 1 (window 100..150). When looping, 160 passes the last frame and wraps to 10 in
		// frame 0. Without looping it clamps to 150 and returns true.
		frameTime += direction * deltaTime;

		while ((direction > 0 && frameTime >= frameEnd) || (direction < 0 && frameTime <= frameEnd))
		{
			if (frameIndex == (direction > 0 ? frameCount - 1 : 0))
			{
				if (loop)
				{
					frameTime -= direction * totalDuration;
					seekFrame(direction);
				}
				else
				{
					frameTime = direction > 0 ? totalDuration : 0;
					return true;
				}
			}
			else
			{
				frameIndex += direction;
				frameStart = frameEnd;
				frameEnd += direction * frameDurations[frameIndex];
			}
		}

		return false;
	}

	public final boolean isFinished()
	{
		// True only for a non-looping player resting exactly on the last frame's end, which is the
		// value advance clamps to.
		return !loop && frameIndex == (direction > 0 ? frameCount - 1 : 0) && frameTime == frameEnd;
	}

	public final void setScale(int percent)
	{
		scalePercent = GameEngine.scaleFor(typeId, variant, percent);

		// A result of -1 from scaleFor falls back to the requested percent.
		if (scalePercent == -1)
		{
			scalePercent = percent;
		}

		scaled = scalePercent != 100;
	}

	private void drawParts(int mode)
	{
		int ptrIdx = GameEngine.partTable[typeId][animIndex][frameIndex];

		for (int fi = 0; fi >= 0; --fi)
		{
			int count = GameEngine.partCounts[typeId][ptrIdx];

			for (int k = count - 1; k >= 0; --k)
			{
				int itemIndex = GameEngine.partIds[typeId][ptrIdx][k];

				partBuffer[0][0] = (short) itemIndex;
				partBuffer[0][1] = 0;
				partBuffer[0][2] = 0;

				for (int pi = 0; pi < partBuffer.length; ++pi)
				{
					int itemId = partBuffer[pi][0];
					int slot = GameEngine.slotOf(itemId);
					int packed = GameEngine.partOffsets[typeId][ptrIdx][k];

					// The packed offset holds x in the high 16 bits and y in the low 16 bits, both
					// sign-extended by the shifts. Dims keep width high and height low, both
					// unsigned.
					int x = 0 + (packed >> 16) + partBuffer[pi][1];
					int y = 0 + (packed << 16 >> 16) + partBuffer[pi][2];

					int dims = GameEngine.partSize(itemId);
					int w = dims >>> 16;
					int h = dims & 65535;

					// Flip bit 2 mirrors around the origin by negating the far edge, so the part
					// keeps its width on the other side. Bit 1 does the same vertically, and bit 4
					// swaps the axes.
					if ((flipFlags & 2) != 0)
					{
						x = -(x + w);
					}

					if ((flipFlags & 1) != 0)
					{
						y = -(y + h);
					}

					if ((flipFlags & 4) != 0)
					{
						int swap = x;
						x = y;
						y = swap;
						swap = w;
						w = h;
						h = swap;
					}

					if (scaled)
					{
						// Integer division truncates toward zero, so 75 percent of x = -5 gives
						// -3.
						x = scalePercent * x / 100;
						y = scalePercent * y / 100;
						w = scalePercent * w / 100;
						h = scalePercent * h / 100;
					}

					x += offsetX;
					y += offsetY;

					if (mode == 0)
					{
						if (GameEngine.isSprite(itemId))
						{
							if (scalePercent == 100)
							{
								GameEngine.getSprite(itemId, false).draw(currentGraphics, x, y, GameEngine.packCellAndFlip(flipFlags, GameEngine.paletteOf(itemId)));
							}
							else
							{
								GameEngine.getSprite(itemId, false).drawScaled(currentGraphics, x, y, GameEngine.packCellAndFlip(flipFlags, GameEngine.paletteOf(itemId)), scalePercent);
							}
						}
						else
						{
							int color;

							// A colour entry of -1 skips the fill for this part.
							if ((color = GameEngine.colorTable[itemId - 97]) != -1)
							{
								currentGraphics.setColor(color);
								currentGraphics.fillRect(x, y, w, h);
							}
						}
					}
					else if (mode != 1 && mode == 3)
					{
						if (slot == 1)
						{
							anchorPoints[0] = w;
							anchorPoints[1] = h;
						}
						else if (slot == 2)
						{
							anchorPoints[2] = x;
							anchorPoints[3] = y;
						}
						else if (slot == 3)
						{
							anchorPoints[4] = x;
							anchorPoints[5] = y;
						}
						else if (slot == 4)
						{
							anchorPoints[6] = x;
							anchorPoints[7] = y;
						}
						else if (slot == 5)
						{
							anchorPoints[8] = x;
							anchorPoints[9] = y;
						}
						else if (slot == 6)
						{
							anchorPoints[10] = x;
							anchorPoints[11] = y;
						}
					}
				}
			}
		}
	}

	private void seekFrame(int direction)
	{
		if (direction == 1)
		{
			frameIndex = 0;
			frameStart = 0;
			frameEnd = frameDurations[0];
		}
		else
		{
			frameIndex = frameCount - 1;
			frameStart = totalDuration;
			frameEnd = totalDuration - frameDurations[frameCount - 1];
		}
	}

	/**
	 * Anchors are reset to MAX_VALUE so slots absent from the current frame stay recognisable. The
	 * method always returns false.
	 */
	public final boolean measure()
	{
		for (int i = 0; i < 12; ++i)
		{
			anchorPoints[i] = Integer.MAX_VALUE;
		}

		drawParts(3);

		return false;
	}

	public final void paint(Graphics g, int x, int y)
	{
		if (!visible)
		{
			return;
		}

		if (animIndex == -1)
		{
			return;
		}

		// The offsets are shifted only for this call and restored afterwards, so repeated paints
		// do not accumulate the position.
		offsetX += x;
		offsetY += y;

		if (animIndex != -1)
		{
			AnimationPlayer.currentGraphics = g;
			drawParts(0);
			AnimationPlayer.currentGraphics = null;
		}

		offsetX -= x;
		offsetY -= y;
	}
}
