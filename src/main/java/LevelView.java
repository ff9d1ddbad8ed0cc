/*
 * Draws a tile map through a wrapping off-screen buffer that is one tile larger than the view on
 * each side, then replays queued drawing commands over it. setViewSize must run first to make the
 * buffer. setCamera fills the whole buffer, while scrollTo moves the camera and redraws only the
 * tiles coming into view, spread over the pixel steps of each tile. Game code queues six-short
 * records that drawScene replays after blitting the buffer. Sprites are made on first use, either
 * read ready-made or assembled as PNG bytes from pixel data and a palette row.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class LevelView
{
	private int bufferHeight, bufferWidth;
	public int mapRows, mapCols;
	public int mapWidthTiles, mapHeightTiles;
	
	private Image buffer;
	private Graphics bufferGraphics;

	private int bufferCols, bufferRows;
	
	/**
	 * Holds the whole map row by row, with entry tileX + tileY * mapWidthTiles. Bits 0-3 give the
	 * sheet column, bit 4 the sheet, bits 5-8 the sheet row, and bit 15 a mirrored draw.
	 */
	static short[] tileIndex = null;
	
	/**
	 * The camera is the map pixel at the view's top-left. The scroll is the map pixel of the
	 * buffer's first tile, one tile behind the camera except near the map edges.
	 */
	public short cameraX, cameraY;
	private short scrollX, scrollY;
	
	Image[] tileSheets;
	
	public byte[][] spriteData, paletteData;
	public int loadedCount = 0;
	public Sprite[][] sprites;
    int viewWidth,  viewHeight;
 
    public Image[] images;
    public int imageCount;
    
    public int offsetX;
    
    /**
     * Runs the collector between dropping and reallocating so the old arrays can be reclaimed
     * first; paletteData, spriteData and imageCount must be set beforehand.
     */
    public void resetArrays(){
    	images = null;
    	sprites = null;
		
		commands = null;
		
		System.gc();
		
    	images = new Image[imageCount];
        sprites = new Sprite[paletteData.length][spriteData.length];
        // Room for 833 six-short commands; a further queue call throws
        // ArrayIndexOutOfBoundsException.
        commands = new short[5000];
    }
    
    void setViewSize(int width, int height)
    {
    		viewWidth = width;
        viewHeight = height;
    		
        int cols = width >> 3;
        int rows = height >> 3;
        bufferGraphics = null;
        
        // Adds one spare tile on each side: a 240 by 320 view gives 32 by 42 tiles, or 256 by 336
        // pixels.
        bufferCols = cols + 2;
        bufferRows = rows + 2;
        bufferWidth = (cols + 2) << 3;
        bufferHeight = (rows + 2) << 3;

        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }
    
    /**
     * Redraws a width by height area of the buffer from buffer pixel startX,drawY,
     * split at tile edges and wrapping at the buffer borders.
     */
    private void redrawTiles(int startX, int drawY, int width, int height, int idxOffset)
    {
        int bufferOffsetX = scrollX;
        int bufferOffsetY = scrollY;
        
    	// Buffer column c holds a map column congruent to c modulo bufferCols. modX is the scroll
    	// origin's buffer column. maskX plus c gives the map column for columns from modX on, and
    	// columns left of modX add bufferCols more, since they already show tiles past the view's
    	// right side.
    	int modX = (bufferOffsetX >> 3) % bufferCols;
        int modY = (bufferOffsetY >> 3) % bufferRows;
        // During a horizontal scroll the column at modX is replaced in bands, so its rows above
        // tileMaskX are already new: 42 rows at sub-tile offset 3 give 3*42>>3 = 15. tileMaskY
        // does the same, counted in columns, for the row at modY.
        int tileMaskX = (bufferOffsetX & 0x07) * bufferRows >> 3;
        int tileMaskY = (bufferOffsetY & 0x07) * bufferCols >> 3;

        int maskX = (bufferOffsetX >> 3) - modX;
        int maskY = (bufferOffsetY >> 3) - modY;

        int sliceHeight = drawY;
        
        for (; height > 0; height -= sliceHeight)
        {
            // Slices end at tile edges so each copy reads from one tile: drawY 13 gives rows 13 to
            // 15, and the next slice starts at 16.
            sliceHeight = 8 - (drawY & 0x07);

            if (sliceHeight > height)
                sliceHeight = height;

            /* Each row starts again at the first column */
            int drawX = startX;
            int sliceWidth;
            for (int delta = width; delta > 0; delta -= sliceWidth)
            {
                sliceWidth = 8 - (drawX & 0x07);

                if (sliceWidth > delta)
                    sliceWidth = delta;

                int tileX = maskX + (drawX >> 3);
                int tileY = maskY + (drawY >> 3);
                if ((drawX >> 3) < modX || ((drawX >> 3) == modX && (drawY >> 3) < tileMaskX))
                    tileX += bufferCols;
                if ((drawY >> 3) < modY || ((drawY >> 3) == modY && (drawX >> 3) < tileMaskY))
                    tileY += bufferRows;

                int idx = tileX + tileY * mapWidthTiles;
                short tile = tileIndex[idx];

                // idxOffset is the distance to the tileIndex entry to compare with; when the two
                // tiles are equal, the slice is left as drawn.
                if (idxOffset != 0 && tile == tileIndex[idx + idxOffset])
                {
                    
                }
                else
                {
                    bufferGraphics.setClip(drawX, drawY, sliceWidth, sliceHeight);

                    if ((tile & 0x8000) == 0)
                    {
                        // Source x is column*8, and (tile & 0x1e0) >> 2 is row*8: tile 0x35 reads
                        // sheet 1 at 40, 8.
                        bufferGraphics.drawRegion(
                            tileSheets[(tile & 0x10) >> 4],
                            ((tile & 0x0f) << 3) + (drawX & 0x07),
                            ((tile & 0x1e0) >> 2) + (drawY & 0x07),
                            sliceWidth, sliceHeight,
                            Sprite.TRANS_NONE,
                            drawX, drawY,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // Mirrored slices read from the opposite side of the tile: drawX & 7 = 3
                        // with width 5 reads from 40 + 8 - 3 - 5 = 40 for sheet column 5, its left
                        // five pixels, which flip into the right five.
                        bufferGraphics.drawRegion(
                        		tileSheets[(tile & 0x10) >> 4],
                            ((tile & 0x0f) << 3) + 8 - (drawX & 0x07) - sliceWidth,
                            ((tile & 0x1e0) >> 2) + (drawY & 0x07),
                            sliceWidth, sliceHeight,
                            Sprite.TRANS_MIRROR,
                            drawX, drawY,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                
                drawX += sliceWidth;
                if (drawX >= bufferWidth)
                    drawX -= bufferWidth;
            }

            drawY += sliceHeight;
            if (drawY >= bufferHeight)
                drawY -= bufferHeight;
        }
    }

    private int clamp(int value, int min, int max)
    {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    
    /**
     * The resource is named by the index alone, e.g. "/12"; an image already loaded is kept, and a
     * failed load leaves the slot null.
     */
    public void loadImage(int idx)
    {
    	try{
    		if (images[idx] == null)
                images[idx] = Image.createImage("/" +String.valueOf(idx));
    	}
    	catch (Exception e){}
    }
    
    public void unloadImage(int idx)
    {
        if (images[idx] != null)
            images[idx] = null;
        System.gc();
    }
    
    public void setCamera(int x, int y)
    {
        // Leaves room for the 8-pixel margins: a map 100 tiles wide with a 256-pixel buffer gives
        // cameraX 0 to 560 and scrollX 0 to 544; 560 plus the 240-pixel view ends at the map's
        // 800-pixel edge.
        cameraX = (short)clamp(x, 0, (mapWidthTiles << 3) - bufferWidth + 16);
        cameraY = (short)clamp(y, 0, (mapHeightTiles << 3) - bufferHeight + 16);

        scrollX = (short)clamp(x - 8, 0, (mapWidthTiles << 3) - bufferWidth);
        scrollY = (short)clamp(y - 8, 0, (mapHeightTiles << 3) - bufferHeight);

        // scrollTo redraws only the tiles scrolling into view, so a jump needs this full redraw.
        redrawTiles(0, 0, bufferWidth, bufferHeight, 0);
    }

    /**
     * Steps never cross a tile boundary, horizontal first and then vertical, so each step replaces
     * part of one buffer column or row.
     */
    public void scrollTo(int x, int y)
    { 	
        int delta;

        x = clamp(x, 0, (mapCols << 3) - bufferWidth + 16);
        
        while (cameraX > x)
        {
            // Moves back to the previous multiple of 8, by 1 to 8 pixels: cameraX 21 gives 5 and
            // 16 gives 8; the step is capped at the remaining distance.
            delta = cameraX - ((cameraX - 1) & ~0x07);

            if (delta > cameraX - x)
                delta = cameraX - x;
            cameraX -= delta;
            
            
            // scrollX follows only where the buffer origin can stay one tile behind the camera;
            // near the edges the camera moves within the spare tile.
            if (cameraX >= 8 && cameraX < (mapRows << 3) - bufferWidth + 8)
            {
                scrollX -= delta;

                // At sub-tile offset s, a step of delta redraws pixel rows s*bufferRows to
                // (s+delta)*bufferRows, each rounded down to a tile. With 42 rows, a one-pixel
                // step from 0 redraws rows 0 to 40, and eight steps cover all 336.
                int y2 = ((scrollX & 0x07) * bufferRows) & ~0x07;
                int y1 = (((scrollX & 0x07) + delta) * bufferRows) & ~0x07;

                // Moving left reuses the new origin's column; the entry bufferCols further on is
                // the tile that column showed, one buffer width to the right.
                redrawTiles((scrollX & ~0x07) % bufferWidth, y2, 8, y1 - y2, bufferCols);
            }
        }

        while (cameraX < x)
        {
            delta = ((cameraX + 8) & ~0x07) - cameraX;

            if (delta > x - cameraX)
                delta = x - cameraX;
            cameraX += delta;
           
        
            if (cameraX > 8 && cameraX <= (mapRows << 3) - bufferWidth + 8)
            {
                int y2 = ((scrollX & 0x07) * bufferRows) & ~0x07;
                int y1 = (((scrollX & 0x07) + delta) * bufferRows) & ~0x07;
                
                short oldScrollX = scrollX;
                scrollX += delta;
                // Moving right, the old origin's column, now behind the view, takes the tile one
                // buffer width on and is compared with the tile it held.
                redrawTiles((oldScrollX & ~0x07) % bufferWidth, y2, 8, y1 - y2, -bufferCols);
               
            }
         
        }

        y = clamp(y, 0, (mapHeightTiles << 3) - bufferHeight + 16);

        while (cameraY > y)
        {
            delta = cameraY - ((cameraY - 1) & ~0x07);

            if (delta > cameraY - y)
                delta = cameraY - y;
            cameraY -= delta;

            if (cameraY >= 8 && cameraY < (mapHeightTiles << 3) - bufferHeight + 8)
            {
                scrollY -= delta;

                int x2 = ((scrollY & 0x07) * bufferCols) & ~0x07;
                int x1 = (((scrollY & 0x07) + delta) * bufferCols) & ~0x07;

                // Vertical steps mirror the horizontal ones with rows and columns swapped.
                redrawTiles(x2, (scrollY & ~0x07) % bufferHeight, x1 - x2, 8, mapRows * bufferRows);
            }
        }

        while (cameraY < y)
        {
            delta = ((cameraY + 8) & ~0x07) - cameraY;

            if (delta > y - cameraY)
                delta = y - cameraY;
            cameraY += delta;

            if (cameraY > 8 && cameraY <= (mapHeightTiles << 3) - bufferHeight + 8)
            {
                int x2 = ((scrollY & 0x07) * bufferCols) & ~0x07;
                int x1 = (((scrollY & 0x07) + delta) * bufferCols) & ~0x07;
                
                short oldScrollY = scrollY;
                scrollY += delta;
                redrawTiles(x2, (oldScrollY & ~0x07) % bufferHeight, x1 - x2, 8, -mapRows * bufferRows);
            }
        }
    }


    /**
     * Indices below loadedCount are read ready-made into palette row 0; others are built once per
     * palette row. sd holds width, height and the anchor used by drawScene in bytes 0 to 3, the
     * IHDR chunk from 4, the IDAT start from 29, pixel indices from 44, and then 8 closing bytes.
     */
    public void buildSprite(int idx, int clutIdx)
    {
        if (idx < loadedCount)
        {
        	loadSprites(idx, idx);
        }
        else
        {
            if (sprites[clutIdx][idx] == null)
            {
                byte[] sd = spriteData[idx];
                byte[] cd = paletteData[clutIdx];

                /* pixel rows with a filter byte each, plus the IDAT header */
                int bytes = (sd[0] + 1) * sd[1] + 15;
                
                // 826 = 8 + 25 + 780 + 13 bytes precede IDAT, and the last 20 hold its 8 closing
                // bytes and the 12-byte IEND. A 10 by 4 sprite needs 11*4 + 15 = 59 IDAT bytes,
                // 905 in all.
                byte[] img = new byte[826 + bytes + 20];

                /* PNG signature */
                for (int j = 0; j < 8; j++)
                    img[j + 0] = pngSignature[j];

                /* IHDR chunk */
                for (int j = 0; j < 25; j++)
                    img[8 + j] = sd[4 + j];

                /* PLTE chunk */
                for (int j = 0; j < 780; j++)
                    img[33 + j] = cd[j];

                /* tRNS chunk */
                for (int j = 0; j < 13; j++)
                    img[813 + j] = pngTrns[j];

                /* start of IDAT chunk */
                for (int j = 0; j < 15; j++)
                    img[826 + j] = sd[29 + j];

                // Each row lands one byte further on than in the source: the byte before it, at
                // 841 + y*(width+1), is never written and stays 0 as its filter byte. At width 10,
                // row 1 starts at 853 with sd[54].
                for (int y = 0; y < sd[1]; y++)
                    for (int x = 0; x < sd[0]; x++)
                        img[842 + x + y * (1 + sd[0])] = sd[44 + x + y * sd[0]];

                /* end of IDAT chunk */
                for (int j = 0; j < 8; j++)
                    img[826 + bytes + j] = sd[44 + sd[0] * sd[1] + j];

                /* IEND chunk */
                for (int j = 0; j < 12; j++)
                    img[826 + bytes + 8 + j] = pngEnd[j];
               
                sprites[clutIdx][idx] = null;
                System.gc();
                sprites[clutIdx][idx] = new Sprite(Image.createImage(img, 0, img.length));
                
                
            }
        }
    }

    /**
     * The resource opens with 4-byte table entries. The entry for startSprite is an offset,
     * counted from just after it, to records of a 4-byte size followed by that many PNG bytes,
     * stored back to back. startSprite 3 skips 12 bytes, reads the entry, then skips that far from
     * byte 16. A failure stops the loop and leaves later sprites unset.
     */
    public void loadSprites(int startSprite, int endSprite)
    {
            
    	int offset = 0;

        DataInputStream dataStream = null;

        try {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream("/sprPng"));

            dataStream.skipBytes(startSprite * 4);

            dataStream.skipBytes(dataStream.readInt());
            
            for (int i = startSprite; i <= endSprite; i++)
            {
                int imgSize = dataStream.readInt();

                byte[] img = new byte[imgSize];

                dataStream.readFully(img);

                sprites[0][i] = null;
                System.gc();
                
                sprites[0][i] = new Sprite(Image.createImage(img, 0, img.length));
               
            }

            dataStream.close();
            dataStream = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    public void unloadSprite(int idx, int clutIdx)
    {
    	
    	sprites[clutIdx][idx] = null;
        System.gc();
   
    }

    private short[] commands;
    public int commandCount;
    
    /**
     * Each command is five values then a type, cast to short; drawScene reads them as xs, ys, p1,
     * p2, subtype. Type 0 is a shape: shape 0 sets the colour from y, w and h, the others draw at
     * x,y with size w by h.
     */
    public synchronized void queueShape(int x, int y, int w, int h, int shape)
    {
    	commands[commandCount++] = (short)x;
    	commands[commandCount++] = (short)y;
    	commands[commandCount++] = (short)w;
    	commands[commandCount++] = (short)h;
    	commands[commandCount++] = (short)shape;
    	commands[commandCount++] = 0;
    }
    
    /**
     * Type 1 is replayed as a sprite: sprite picks the sprite, palette the palette row, transform
     * the transform.
     */
    public synchronized void queueSprite(int x, int y, int sprite, int palette, int transform)
    {
    	commands[commandCount++] = (short)x;
    	commands[commandCount++] = (short)y;
    	commands[commandCount++] = (short)sprite;
    	commands[commandCount++] = (short)palette;
    	commands[commandCount++] = (short)transform;
    	commands[commandCount++] = 1;
    }
    
    /**
     * Type 2 is replayed as an image: image is the image index, anchor the anchor.
     */
    public synchronized void queueImage(int x, int y, int image, int unused, int anchor)
    {
    	commands[commandCount++] = (short)x;
    	commands[commandCount++] = (short)y;
    	commands[commandCount++] = (short)image;
    	commands[commandCount++] = (short)unused;
    	commands[commandCount++] = (short)anchor;
    	commands[commandCount++] = 2;
    }
    
    /**
     * Type 3 is replayed as a clip; mode 0 lasts one command, 1 until a mode 2 arrives.
     */
    public synchronized void queueClip(int x, int y, int w, int h, int mode)
    {
    	commands[commandCount++] = (short)x;
    	commands[commandCount++] = (short)y;
    	commands[commandCount++] = (short)w;
    	commands[commandCount++] = (short)h;
    	commands[commandCount++] = (short)mode;
    	commands[commandCount++] = 3;
    }
    
    /**
     * Type 4 is replayed as one glyph at screen position x,y: ch is the character, color the sheet
     * choice, large 1 the large font.
     */
    public synchronized void queueText(int x, int y, int ch, int color, int large)
    {
    	commands[commandCount++] = (short)x;
    	commands[commandCount++] = (short)y;
    	commands[commandCount++] = (short)ch;
    	commands[commandCount++] = (short)color;
    	commands[commandCount++] = (short)large;
    	commands[commandCount++] = 4;
    }
    
    public synchronized void clearCommands()
    {
    	commandCount = 0;
    }

    private static final byte[] pngSignature = {
        (byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };
    
    private static final byte[] pngTrns = {
        0, 0, 0, 1, 't', 'R', 'N', 'S', 0, (byte)0x40, (byte)0xe6, (byte)0xd8, (byte)0x66
    };
    
    private static final byte[] pngEnd = {
        0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte)0xae, 'B', '`', (byte)0x82
    };
    
    public int smallFont, largeFontAlt, smallFontAlt, largeFont;
    public int charWidthSmall, charHeightSmall;
    public int charWidth, charHeight;

    public void drawScene(Graphics g, int x, int y)
    {
        if (buffer == null)
            return;
        
    	// Drawn at -cameraX modulo its width, the buffer puts map pixel m at m - cameraX, and a
    	// second copy covers the wrap. cameraX 100 with width 256 draws at -100 and 156; 412
    	// passes the 240 limit.
    	for (int row = -cameraY % bufferHeight; row < bufferHeight - 16; row += bufferHeight)
            for (int col = -cameraX % bufferWidth; col < bufferWidth - 16; col += bufferWidth)
            	g.drawImage(buffer, col, row, Graphics.LEFT | Graphics.TOP);
    	
    	int sx,sy,sw,sh,cs;
    	sx = sy = sw = sh = cs = 0;
    	
    	int idx = 0;
    	while(idx < commandCount)
    	{
    		int xs = commands[idx++];
    		int ys = commands[idx++];
    		int p1 = commands[idx++];
    		int p2 = commands[idx++];
    		int subtype = commands[idx++];
    		int type = commands[idx++];
    		switch(type)
    		{
    			/* Set color / Rectangle */
    			case 0:
    			{
    				switch(subtype)
    				{
    					case 0:
    						g.setColor(ys, p1, p2);
    						break;
    					
    					// Shapes 2 and 3 are centred on x,y with size w by h; shape 1 ends at w,h
    					// as a second map point; shapes 6 and 7 use 20-pixel corner arcs.
    					case 1:
    						g.drawLine(xs - cameraX, ys - cameraY, p1 - cameraX, p2 - cameraY);
    						break;
    					
    					case 2:
    						g.drawArc(xs - cameraX - (p1) / 2, ys - cameraY - (p2) / 2, p1, p2, 0, 360);
    						break;

    					case 3:
    						g.fillArc(xs - cameraX - (p1) / 2, ys - cameraY - (p2) / 2, p1, p2, 0, 360);
    						break;

    					case 4:
    						g.drawRect(xs - cameraX, ys - cameraY, p1, p2);
    						break;
			
    					case 5:
    						g.fillRect(xs - cameraX, ys - cameraY, p1, p2);
    						break;

    					case 6:
    						g.drawRoundRect(xs - cameraX, ys - cameraY, p1, p2, 20, 20);
    						break;
			
    					case 7:
    						g.fillRoundRect(xs - cameraX, ys - cameraY, p1, p2, 20, 20);
    						break;
			
    					// Shape 9 takes the stroke style from x; shape 10 fills a 60 by 60 arc at
    					// x-23, y-23 from angle w through h degrees.
    					case 9:
    						g.setStrokeStyle(xs);
    						break;
			
    					case 10:
    						g.fillArc(xs - cameraX - 23, ys - cameraY - 23, 60, 60, p1, p2);
    						break;
			
    					default:
    				}
    				
    				break;
    			}
    			
    			/* Sprites */
    			case 1:
    			{
    				// pd[2] and pd[3] are the anchor; each transform case shifts the reference
    				// point by them, swapped and negated to suit the rotation. drawScene's own x,
    				// y offset applies to sprites only.
    				byte[] pd = spriteData[p1];

    				if (sprites[p2][p1] == null)
        				buildSprite(p1, p2);

    				switch (subtype)
    				{
    					case 0:
    						xs -= pd[3 - 1];
    						ys -= pd[4 - 1];
    						sprites[p2][p1].setTransform(Sprite.TRANS_NONE);
    						break;

    					case 1:
    						xs += pd[4 - 1] - 1;
    						ys -= pd[3 - 1];
    						sprites[p2][p1].setTransform(Sprite.TRANS_ROT90);
    						break;

    					case 2:
    						xs += pd[3 - 1] - 1;
    						ys += pd[4 - 1] - 1;
    						sprites[p2][p1].setTransform(Sprite.TRANS_ROT180);
    						break;

    					case 3:
    						xs -= pd[4 - 1];
    						ys += pd[3 - 1] - 1;
    						sprites[p2][p1].setTransform(Sprite.TRANS_ROT270);
    						break;

    					case 4:
    						xs += pd[3 - 1] - 1;
    						ys -= pd[4 - 1];
    						sprites[p2][p1].setTransform(Sprite.TRANS_MIRROR);
    						break;

    					case 5:
    						xs -= pd[3 - 1];
    						ys += pd[4 - 1] - 1;
    						sprites[p2][p1].setTransform(Sprite.TRANS_MIRROR_ROT180);
    						break;

    					case 6:
    						xs -= pd[4 - 1];
    						ys -= pd[3 - 1];
    						sprites[p2][p1].setTransform(Sprite.TRANS_MIRROR_ROT270);
    						break;

    					case 7:
    						xs += pd[4 - 1] - 1;
    						ys += pd[3 - 1] - 1;
    						sprites[p2][p1].setTransform(Sprite.TRANS_MIRROR_ROT90);
    						break;
    				}

    				sprites[p2][p1].setRefPixelPosition(x + xs - cameraX, y + ys - cameraY);
    				sprites[p2][p1].paint(g);
    				
    				break;
    			}
    			
    			/* Draw image */
    			case 2:
    			{
    				// images[p1] must be loaded first, for example by loadImage; the subtype is
    				// the MIDP anchor.
    				g.drawImage(images[p1], xs - cameraX, ys - cameraY, subtype);
    				break;
    			}
    			
    			/* Clipping */
    			case 3:
    			{
    				switch(subtype)
    				{
    					case 2:
    						cs = 2;
    						break;
    					
    					case 0:
    					case 1:
    					{
    						// Mode 1 saves the clip without arming the one-command restore. A
    						// later mode 2 restores the clip saved by the latest mode 0 or 1, at
    						// the end of that same command.
    						if (subtype == 0)
    							cs = 1;
    							
    						sx = g.getClipX();
    						sy = g.getClipY();
    						sw = g.getClipWidth();
    						sh = g.getClipHeight();
    						
    						g.setClip(xs - cameraX, ys - cameraY, p1, p2);
    						break;
    					}
    				}
    				
    				break;
    			}
    			
    			/* Draw text */
    			case 4:
    			{
    				// Each sheet holds 13 glyphs per row, starting from ' '. 'A' (65) is cell 33,
    				// column 7 and row 2, so the sheet shifts left 7 widths and up 2 heights under
    				// a one-glyph clip. p2 0 picks largeFont or smallFont, otherwise the Alt
    				// sheet.
    				int ch = (char)p1;
    				
    				/* Draw normal text */
    				if(subtype == 1)
    				{
    					/* Set clipping */
						g.setClip(xs, ys, charWidth, charHeight);
						
						/* Draw image */
						g.drawImage(p2 == 0 ? images[largeFont] : images[largeFontAlt], xs - ((ch - 32) % 13) * charWidth, ys - ((ch - 32) / 13) * charHeight, Graphics.LEFT|Graphics.TOP);
    				}
    				/* Draw low text */
    				else
    				{
    					/* Set clipping */
						g.setClip(xs, ys, charWidthSmall, charHeightSmall);
						
						/* Draw image */
						g.drawImage(p2 == 0 ? images[smallFont] : images[smallFontAlt], xs - ((ch - 32) % 13) * charWidthSmall, ys - ((ch - 32) / 13) * charHeightSmall, Graphics.LEFT|Graphics.TOP);
    				}
    				
					// This replaces any clip set by an earlier clip command.
					g.setClip(0, 0, viewWidth, viewHeight);

    				break;
    			}
    		}
    		
    		/* A clip set with subtype 0 is restored after the next command */
    		if (cs == 1)
    		{
    			cs = 2;
    		}
    		else if (cs == 2)
    		{
    			g.setClip(sx, sy, sw, sh);
    			cs = 0;
    		}
    	}
    }
        
	/**
	 * The sheets are named from idx and the sheet number: idx 3 loads "/t30" and "/t31". A failed
	 * load leaves nulls in the new array.
	 */
	void loadTileSheets(int idx)
	{
		try	
		{
	     tileSheets = null;
	     System.gc();
	     tileSheets = new Image[2];
	     tileSheets[0] = Image.createImage("/t" + idx + "0");
	     tileSheets[1] = Image.createImage("/t" + idx + "1");
		} 
		catch(Exception ex){}
	}

}
