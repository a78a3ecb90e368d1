/*
 * Places a model beside one track segment and draws it as shaded triangles and lines. The
 * constructor offsets the model sideways from trackPoints[trackIndex], toward the side chosen by
 * mode. In mode 0 it also negates each vertex X. transformVertices then turns the vertices to the
 * segment direction, and the result is stored in fixed point (×1024). draw projects every vertex
 * into the shared GameScreen.colorPairs rows. For modelVersion 0 it also builds two palettes from
 * skid, rejects triangles that are off-screen or facing against cullMode, and fills and outlines
 * the rest. Finally it draws the part lines.
 */
import javax.microedition.lcdui.Graphics;

public final class WireModel extends GameObject
{
	private int modelIndex;
	private int[][] vertices;
	private boolean[] distant;
	private int cullMode = 0;
	/**
	 * One static scratch pair shared by every instance, filled per vertex and copied straight into
	 * colorPairs.
	 */
	private static int[] screenPos = new int[2];

	public WireModel(int unused, int modelIdx, int trackIndex, int mode, int extraValue)
	{
		super(17);

		this.trackIndex = trackIndex;
		this.cullMode = mode;
		this.modelIndex = modelIdx;
		this.extra = extraValue;

		int ex = extraValue;
		int md = mode;
		int tIdx = trackIndex;
		int[] offset = new int[3];

		int ax = GameScreen.trackPoints[tIdx][0];
		int az = GameScreen.trackPoints[tIdx][1];

		int nIdx = tIdx + 1;
		// Wraps past the last index: with length 101, index 99 gives next 100, then 100 − 100 = 0.
		if (nIdx >= GameScreen.trackPoints.length - 1)
		{
			nIdx -= GameScreen.trackPoints.length - 1;
		}

		int nx = GameScreen.trackPoints[nIdx][0];
		int nz = GameScreen.trackPoints[nIdx][1];

		if (md == 0)
		{
			// Shifting >>10 before multiplying keeps the product in int range, and <<10 restores
			// the scale. Example: the segment runs +x by 32768 with equal z, and ex = 4. Z becomes
			// az + (−32·4/32 << 10) = az − 4096. Mode 1 gives az + 4096, the other side.
			offset[0] = ax - ((az - nz >> 10) * ex / 32 << 10);
			offset[2] = az + ((ax - nx >> 10) * ex / 32 << 10);
		}
		else
		{
			offset[0] = ax + ((az - nz >> 10) * ex / 32 << 10);
			offset[2] = az - ((ax - nx >> 10) * ex / 32 << 10);
		}

		offset[1] = GameScreen.trackHeights[tIdx] << 10;

		int[] pos = offset;
		posX = pos[0];
		posY = pos[1];
		// World z is stored in elevation and height in posY.
		elevation = pos[2];

		GameScreen.loadModel(modelIdx);

		// Mode 0 negates X, mirroring the model, which reverses triangle winding; draw's facing
		// test uses the opposite sign for cullMode 0.
		if (mode == 0)
		{
			int[][] mirrored = new int[GameScreen.modelVertexCount[this.modelIndex]][3];

			for (int i = 0; i < GameScreen.modelVertexCount[modelIdx]; ++i)
			{
				for (int j = 0; j < mirrored[i].length; ++j)
				{
					if (j == 0)
					{
						mirrored[i][0] = -GameScreen.modelVertices[modelIdx][i][0];
					}
					else
					{
						mirrored[i][j] = GameScreen.modelVertices[modelIdx][i][j];
					}
				}
			}

			vertices = transformVertices(pos, trackIndex, mirrored);
		}
		else
		{
			vertices = transformVertices(pos, trackIndex, GameScreen.modelVertices[this.modelIndex]);
		}

		distant = new boolean[GameScreen.modelVertices[this.modelIndex].length];
	}

	@Override
	public final void draw(Graphics g, int anchorX, int anchorY, int skid)
	{
		int intensity;
		int cr;
		int cg;
		int cb;

		for (int vi = 0; vi < vertices.length; ++vi)
		{
			int vx = vertices[vi][0];
			int vy = vertices[vi][1];
			int vz = vertices[vi][2];

			// dy and dz are camera minus vertex; the rotation uses cos/sin scaled by 1024, removed
			// by >>10.
			int dx = vx - GameScreen.cameraX;
			int dy = GameScreen.cameraY - vy;
			int dz = GameScreen.cameraZ - vz;

			int lx = dx * GameScreen.cosCamera - dz * GameScreen.sinCamera >> 10;
			int lz = dx * GameScreen.sinCamera + dz * GameScreen.cosCamera >> 10;

			// Clamping depth to 1024 prevents division by zero or by negative depth.
			if (lz < 1024)
			{
				lz = 1024;
			}

			// Example: lx = 2048, lz = 4096 gives 2048·150/4096 = 75 pixels right of centerX.
			screenPos[0] = lx * 150 / lz + Constants.centerX + GameScreen.shakeOffset;
			screenPos[1] = dy * 140 / lz + Constants.centerY;

			distant[vi] = false;

			// The flag is true when depth is at most 36864; a triangle is skipped only when all
			// three vertices carry it.
			if (lz <= 36864)
			{
				distant[vi] = true;
			}

			// Row vi of colorPairs receives this vertex's screen x and y, later indexed by polygon
			// vertex numbers.
			int[] dst = GameScreen.colorPairs[vi];

			System.arraycopy(screenPos, 0, dst, 0, 2);
		}

		if (GameScreen.modelVersion[modelIndex] == 0)
		{
			// skid 7 gives fill at 100% and outline at 50% of each colour channel; skid 0 gives
			// 70% for both.
			intensity = 70 + skid * 30 / 7;
			int saturation = 30 + skid * 20 / 7;

			for (int i = 0; i < GameScreen.modelEdgeData[modelIndex].length; ++i)
			{
				int col = GameScreen.modelEdgeData[modelIndex][i];
				cr = intensity * (col >> 16 & 255) / 100 << 16;
				cg = intensity * (col >> 8 & 255) / 100 << 8;
				cb = intensity * (col & 255) / 100;
				GameScreen.sortKeysA[i] = cr | cg | cb;
				cr = (100 - saturation) * (col >> 16 & 255) / 100 << 16;
				cg = (100 - saturation) * (col >> 8 & 255) / 100 << 8;
				cb = (100 - saturation) * (col & 255) / 100;
				GameScreen.sortKeysB[i] = cr | cg | cb;
			}

			for (int pi = 0; pi < GameScreen.modelPolyCount[modelIndex]; ++pi)
			{
				int v0 = GameScreen.modelPolygons[modelIndex][pi][0];
				int v1 = GameScreen.modelPolygons[modelIndex][pi][1];
				int v2 = GameScreen.modelPolygons[modelIndex][pi][2];

				// Bounding-box rejection skips triangles wholly left of, right of, above or below
				// the screen.
				if (MathUtils.max3(GameScreen.colorPairs[v0][0], GameScreen.colorPairs[v1][0], GameScreen.colorPairs[v2][0]) <= 0)
				{
					continue;
				}

				if (MathUtils.min3(GameScreen.colorPairs[v0][0], GameScreen.colorPairs[v1][0], GameScreen.colorPairs[v2][0]) >= GameEngine.screenWidth)
				{
					continue;
				}

				if (MathUtils.max3(GameScreen.colorPairs[v0][1], GameScreen.colorPairs[v1][1], GameScreen.colorPairs[v2][1]) <= 0)
				{
					continue;
				}

				if (MathUtils.min3(GameScreen.colorPairs[v0][1], GameScreen.colorPairs[v1][1], GameScreen.colorPairs[v2][1]) >= GameEngine.screenHeight)
				{
					continue;
				}

				// Edge vectors are shifted >>10 first so the cross product stays within int.
				int ux = vertices[v1][0] - vertices[v0][0] >> 10;
				int uy = vertices[v1][1] - vertices[v0][1] >> 10;
				int uz = vertices[v1][2] - vertices[v0][2] >> 10;

				int vx2 = vertices[v2][0] - vertices[v0][0] >> 10;
				int vy2 = vertices[v2][1] - vertices[v0][1] >> 10;
				int vz2 = vertices[v2][2] - vertices[v0][2] >> 10;

				int nx = uy * vz2 - uz * vy2;
				int ny = uz * vx2 - ux * vz2;
				int nz = ux * vy2 - uy * vx2;

				// Vector from the first vertex to the camera; its dot with the normal gives the
				// facing sign.
				int wx = GameScreen.cameraX - vertices[GameScreen.modelPolygons[modelIndex][pi][0]][0] >> 10;
				int wy = GameScreen.cameraY - vertices[GameScreen.modelPolygons[modelIndex][pi][0]][1] >> 10;
				int wz = GameScreen.cameraZ - vertices[GameScreen.modelPolygons[modelIndex][pi][0]][2] >> 10;

				// cullMode 1 keeps dot ≥ 0, cullMode 0 keeps dot ≤ 0, and any other value draws
				// both.
				if ((cullMode != 1 || nx * wx + ny * wy + nz * wz >= 0) && (cullMode != 0 || nx * wx + ny * wy + nz * wz <= 0))
				{
					if (!distant[v0] || !distant[v1] || !distant[v2])
					{
						g.setColor(GameScreen.sortKeysA[GameScreen.modelPolygons[modelIndex][pi][3]]);

						MathUtils.fillTriangle(g, GameScreen.colorPairs[v0][0], GameScreen.colorPairs[v0][1], GameScreen.colorPairs[v1][0], GameScreen.colorPairs[v1][1], GameScreen.colorPairs[v2][0], GameScreen.colorPairs[v2][1]);

						// Bits 4, 2 and 1 select outlines v0–v1, v1–v2 and v0–v2, using the
						// polygon's colour index from slot 3.
						int edgeBits = GameScreen.modelPolygons[modelIndex][pi][4];

						g.setColor(GameScreen.sortKeysB[GameScreen.modelPolygons[modelIndex][pi][3]]);

						if ((edgeBits & 4) != 0)
						{
							g.drawLine(GameScreen.colorPairs[v0][0], GameScreen.colorPairs[v0][1], GameScreen.colorPairs[v1][0], GameScreen.colorPairs[v1][1]);
						}

						if ((edgeBits & 2) != 0)
						{
							g.drawLine(GameScreen.colorPairs[v2][0], GameScreen.colorPairs[v2][1], GameScreen.colorPairs[v1][0], GameScreen.colorPairs[v1][1]);
						}

						if ((edgeBits & 1) != 0)
						{
							g.drawLine(GameScreen.colorPairs[v0][0], GameScreen.colorPairs[v0][1], GameScreen.colorPairs[v2][0], GameScreen.colorPairs[v2][1]);
						}
					}
				}
			}
		}

		for (int ei = 0; ei < GameScreen.modelPartCount[modelIndex]; ++ei)
		{
			// Each part row gives two vertex indices and a palette index in slot 2.
			g.setColor(GameScreen.sortKeysA[GameScreen.modelParts[modelIndex][ei][2]]);

			int ep0 = GameScreen.modelParts[modelIndex][ei][0];
			int ep1 = GameScreen.modelParts[modelIndex][ei][1];

			g.drawLine(GameScreen.colorPairs[ep0][0], GameScreen.colorPairs[ep0][1], GameScreen.colorPairs[ep1][0], GameScreen.colorPairs[ep1][1]);
		}
	}

	private static int[][] transformVertices(int[] offset, int trackIndex, int[][] modelVerts)
	{
		int[][] out = new int[modelVerts.length][3];

		int x = GameScreen.trackPoints[trackIndex][0];
		int z = GameScreen.trackPoints[trackIndex][1];

		int nIdx = trackIndex + 1;
		if (nIdx >= GameScreen.trackPoints.length - 1)
		{
			nIdx -= GameScreen.trackPoints.length - 1;
		}

		int dx = GameScreen.trackPoints[nIdx][0] - x;
		int dz = z - GameScreen.trackPoints[nIdx][1];

		// rotation taken from the track segment direction
		int sinA = dx / 32;
		// Example: a segment 32768 long running +x gives sinA = 1024 and cosA = 0, so model x
		// moves world z. Shorter or longer segments scale the model by length/32768.
		int cosA = dz / 32;

		for (int vi = 0; vi < modelVerts.length; ++vi)
		{
			int ox = modelVerts[vi][0];
			int oz = modelVerts[vi][2];

			out[vi][0] = ox * cosA - oz * sinA + offset[0];
			out[vi][2] = ox * sinA + oz * cosA + offset[2];
			// Height is not rotated, only scaled <<10 and lifted by the offset.
			out[vi][1] = (modelVerts[vi][1] << 10) + offset[1];
		}

		return out;
	}
}
