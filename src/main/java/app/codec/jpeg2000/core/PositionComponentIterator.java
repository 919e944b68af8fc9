/*
 * Hands out the packets of one tile in position, component, resolution, layer order. The
 * constructor has buildLevels compute a PrecinctLayout holding each component's precinct sizes
 * scaled up to the component grid, the smallest of those sizes as the step between positions, and
 * the most precincts across and down of any level. next walks a grid of rows and columns spaced by
 * that step. At each position it visits every component and resolution level, and it emits one
 * packet per layer for the precinct that starts there. The loop counters are fields, so each call
 * resumes after the last packet returned, and null marks the end.
 */
package app.codec.jpeg2000.core;

public final class PositionComponentIterator implements BlockSource {

	private final org.jpedal.r.Tile tile;

	private final int componentCount;

	private final int layers;

	private final int maxLevel;

	private final PrecinctLayout bounds;

	private final PrecinctLayout layout;

	private int layer;

	private int component;

	private int resolution;

	private int row;

	private int column;

	public PositionComponentIterator(final org.jpedal.k.d.DecoderContext context, final int tileIndex) {

		final org.jpedal.image.codestream.header.ImageAndTileSize header = context.siz;

		this.tile = context.tiles.get(tileIndex);
		this.layers = tile.codingStyle.layers;
		this.componentCount = header.componentCount;

		this.maxLevel = tile.codingStyle.levels;
		this.layout = buildLevels(tile, maxLevel);

		// bounds is the same object as layout: bounds supplies the grid size and step, and layout
		// supplies the per-component sizes.
		this.bounds = layout;

	}

	@Override
	public final org.jpedal.o.Packet next() {

		while (row < bounds.rows) {

			while (column < bounds.columns) {

				while (this.component < componentCount) {
					final org.jpedal.r.TileComponent tileComponent = tile.components.get(component);
					while (this.resolution <= maxLevel) {

						final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resolution);

						final int[] dim = layout.componentSizes[component].precinctSizes[resolution];

						// Position on the component grid: column 2 with stepX 64 gives x = 128.
						final int width = column * bounds.stepX;
						final int height = row * bounds.stepY;

						// A precinct of this level starts here only when both coordinates are
						// multiples of its scaled size. With a 128 x 128 size, x = 128, y = 64
						// fails, so the level is skipped.
						final boolean onBoundary = width % dim[0] == 0 && height % dim[1] == 0;
						
						//precinct address
						final int address;
						if(!onBoundary)
							address=-1;
						else{
							// The address is the precinct row times precincts per row plus the
							// precinct column. For example, x = 256, y = 128, a 128 size and 3
							// across give 1 * 3 + 2 = 5, which is compared with
							// CodeBlock.precinctIndex.
							final int rowOffset = height / dim[1] * level.precincts.across;
							final int columnOffset = width / dim[0];
							
							address= rowOffset + columnOffset;
						}

						//not on a precinct boundary at this level, move on
						if (address == -1) {
							this.resolution++;
							continue;
						}

						// Each call returns one layer and leaves layer advanced, so the next call
						// yields the next layer of the same precinct.
						if (this.layer < layers) {
							final org.jpedal.o.Packet next = new org.jpedal.o.Packet();
							next.layer = this.layer;
							
							for(final SubbandBlocks subband : level.subbands){
								for (final CodeBlock block : subband.codeBlocks) {
									if (block.precinctIndex == address) {
										next.codeBlocks.add(block);
									}
								}
							}

							layer++;
							return next;
						}
						
						//reset counter
						this.layer = 0;

						this.resolution++;
					}

					this.resolution = 0;
					this.component++;
				}

				this.component = 0;
				this.column++;
			}

			this.column = 0;
			this.row++;

		}

		return null;
	}

	/**
	 * scale is 1 at the finest level maxLevel and doubles on each step down, so a level-j size is
	 * multiplied by 2^(maxLevel - j). Width 64 at every level of a 2-level tile gives 64, 128,
	 * 256. Every component is read at levels 0 to maxLevel.
	 */
	private PrecinctLayout buildLevels(final org.jpedal.r.Tile tile, final int maxLevel) {

		int stepX = Integer.MAX_VALUE;
		int stepY = Integer.MAX_VALUE;

		int rows = 0;
		int columns = 0;

		final org.jpedal.o.d.PrecinctSizes[] rs = new org.jpedal.o.d.PrecinctSizes[componentCount];

		for (int i = 0; i < componentCount; i++) {

			final org.jpedal.r.TileComponent tileComponent = tile.components.get(i);
			final int[][] sizes = new int[maxLevel + 1][2];

			int minWidth = Integer.MAX_VALUE;
			int minHeight = Integer.MAX_VALUE;
			int down = 0;
			int across = 0;
			int scale = 1;

			for (int j = maxLevel; j >= 0; j--, scale <<= 1) {
				final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(j);

				int levelX = scale * level.precincts.width;
				int levelY = scale * level.precincts.height;

				minWidth = Math.min(minWidth, levelX);
				minHeight = Math.min(minHeight, levelY);

				across = Math.max(across, level.precincts.across);
				down = Math.max(down, level.precincts.down);

				{
					sizes[j][0] = levelX;
					sizes[j][1] = levelY;
				}
			}
			
			// The step is the smallest scaled size over all components, so every component's
			// precinct origins fall on the grid.
			stepY = Math.min(stepY, minHeight);
			stepX = Math.min(stepX, minWidth);

			rows = Math.max(rows, down);
			columns = Math.max(columns, across);

			rs[i] = new org.jpedal.o.d.PrecinctSizes();
			rs[i].precinctSizes = sizes;
		}

		final PrecinctLayout layout = new PrecinctLayout();
		layout.componentSizes = rs;
		layout.stepX = stepX;
		layout.stepY = stepY;
		layout.columns = columns;
		layout.rows = rows;
		return layout;
	}
}
