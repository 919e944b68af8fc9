package app.codec.jpeg2000.core;

public final class PositionComponentIterator implements BlockSource {

	private final org.jpedal.r.Tile band;

	private final int tileCount;

	private final int componentCount;

	private final int maxLevel;

	private final PrecinctLayout bounds;

	private final PrecinctLayout levels;

	private int emitted;

	private int row;

	private int resolution;

	private int boundX;

	private int boundY;

	public PositionComponentIterator(final org.jpedal.k.d.DecoderContext context, final int idx) {

		final org.jpedal.image.codestream.header.ImageAndTileSize header = context.siz;

		this.band = (org.jpedal.r.Tile) context.tiles.get(idx);
		this.componentCount = band.codingStyle.layers;
		this.tileCount = header.componentCount;

		this.maxLevel = band.codingStyle.levels;
		this.levels = buildLevels(band, maxLevel);

		this.bounds = levels;

	}

	@Override
	public final org.jpedal.o.Packet next() {

		while (boundX < bounds.rows) {

			while (boundY < bounds.columns) {

				while (this.row < tileCount) {
					final org.jpedal.r.TileComponent group = (org.jpedal.r.TileComponent) band.components.get(row);
					while (this.resolution <= maxLevel) {

						final org.jpedal.r.ResolutionLevel components = (org.jpedal.r.ResolutionLevel) group.resolutions.get(resolution);

						final int[] dim = levels.componentSizes[row].precinctSizes[resolution];

						final int width = boundY * bounds.stepX;
						final int height = boundX * bounds.stepY;

						final boolean nonIterated = width % dim[0] == 0 && height % dim[1] == 0;
						
						//precinct address
						final int iter;
						if(!nonIterated)
							iter=-1;
						else{
							final int levelX = height / dim[1] * components.precincts.across;
							final int levelY = width / dim[0];
							
							iter= levelX + levelY;
						}

						//not on a precinct boundary at this level, move on
						if (iter == -1) {
							this.resolution++;
							continue;
						}

						if (this.emitted < componentCount) {
							final org.jpedal.o.Packet next = new org.jpedal.o.Packet();
							next.layer = this.emitted;
							
							int address=iter;
							for(final Object header : components.subbands){
								for (final CodeBlock block : ((SubbandBlocks) header).codeBlocks) {
									if (block.precinctIndex == address) {
										next.codeBlocks.add(block);
									}
								}
							}

							emitted++;
							return next;
						}
						
						//reset counter
						this.emitted = 0;

						this.resolution++;
					}

					this.resolution = 0;
					this.row++;
				}

				this.row = 0;
				this.boundY++;
			}

			this.boundY = 0;
			this.boundX++;

		}

		return null;
	}

	private PrecinctLayout buildLevels(final org.jpedal.r.Tile band, final int components) {

		int boundY = Integer.MAX_VALUE;
		int boundX = Integer.MAX_VALUE;

		int maxWidth = 0;
		int maxHeight = 0;

		final org.jpedal.o.d.PrecinctSizes[] rs = new org.jpedal.o.d.PrecinctSizes[tileCount];

		for (int i = 0; i < tileCount; i++) {

			final org.jpedal.r.TileComponent group = (org.jpedal.r.TileComponent) band.components.get(i);
			final int[][] sizes = new int[components + 1][2];

			int minY = Integer.MAX_VALUE;
			int minX = Integer.MAX_VALUE;
			int dx = 0;
			int dy = 0;
			int resolution = 1;

			for (int j = components; j >= 0; j--, resolution <<= 1) {
				final org.jpedal.r.ResolutionLevel resolutionSize = (org.jpedal.r.ResolutionLevel) group.resolutions.get(j);

				int levelX = resolution * resolutionSize.precincts.width;
				int levelY = resolution * resolutionSize.precincts.height;

				minY = Math.min(minY, levelX);
				minX = Math.min(minX, levelY);

				dy = Math.max(dy, resolutionSize.precincts.across);
				dx = Math.max(dx, resolutionSize.precincts.down);

				{
					sizes[j][0] = levelX;
					sizes[j][1] = levelY;
				}
			}
			
			boundX = Math.min(boundX, minX);
			boundY = Math.min(boundY, minY);

			maxWidth = Math.max(maxWidth, dx);
			maxHeight = Math.max(maxHeight, dy);

			rs[i] = new org.jpedal.o.d.PrecinctSizes();
			rs[i].precinctSizes = sizes;
		}

		final PrecinctLayout tileSize = new PrecinctLayout();
		tileSize.componentSizes = rs;
		tileSize.stepX = boundY;
		tileSize.stepY = boundX;
		tileSize.columns = maxHeight;
		tileSize.rows = maxWidth;
		return tileSize;
	}
}
