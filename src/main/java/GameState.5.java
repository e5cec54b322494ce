/*
 * Draws a scrolling tile map with its objects and enemies, and tests whether a character box may
 * move across the tiles. The camera follows the player and is kept inside the map. Tiles are drawn
 * into a wrapping 192x224 off-screen buffer, where only newly exposed rows and columns are
 * redrawn, and each frame that buffer is copied to the screen in one to four pieces. Objects and
 * enemies are painted from their lists in reverse order; while painting they set blockedFlag when
 * the player's box hits their base, and repaint the player over objects he stands in front of. The
 * buffer must exist (initMapBuffer) and be fully filled (updateTileCache) before drawMap is used,
 * and canPass2 samples tileMap along the box's leading edge to decide passage and trigger tile
 * scripts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All map, camera and player state lives in static fields, so every method here reads and writes
 * the same shared values; drawBackground is the only instance method.
 */
public final class GameState extends FullCanvas implements Runnable {

	public static final int[] nameColors;
	public static final int[] outlineColors;
	public static final int[] placeNameColors;
	public static final int[] gaugeColors;
	public static final int[] diceColors;

	private static String currentLevelName;

	/**
	 * In the shown code these two act as the width and height of the player's collision box passed
	 * to overlaps, and they also shift the camera thresholds in moveMyPosition.
	 */
	private static int canvasWidth;
	private static int canvasHeight;
	private static int pendingState;
	
	public static final Font labelFont;

	private static boolean soundOn;

	/**
	 * drawBackground takes this modulo 6 to pick one of three images, each shown for two counts.
	 */
	public static int frameCounter;

	private static Image bodyIcon;
	private static Image spriteSheet;

	/** 해당맵의 모든 타일정보를 갖고있는 2차원 배열 */
	public static int tileMap[][];
	/** 해당맵에 나타나는 객체들의 좌표와 종류 */
	public static int mapLinks[][];
	/** 해당맵에 나타나는 몬스터들의 좌표와 종류 */
	public static int enemyList[][];
	/** 맵의 타일 개수(전체) */
	private static int mapCols, mapRows;
	/** 맵의 픽셀 크기 */
	private static int mapWidth, mapHeight;
	/** 화면이 카메라인 것처럼 표현하기위한 변수 */
	private static int cameraX, cameraY;
	/**
	 * Player position in map pixels; canPass2 in mode 99 nudges it directly when only one side of
	 * a move is open.
	 */
	private static int  playerX, playerY;
	/**
	 * Attack rectangle in map pixels, tested against the lower part of objects to decide whether
	 * the skill sprite is repainted over them.
	 */
	private static int attackX, attackY, attackW, attackH;
    /**
     * Together with cacheRight and cacheBottom this is the inclusive tile range already drawn into
     * pic2; drawMap compares it with the view's range so that only new columns and rows are
     * rendered.
     */
    private static int cacheLeft, cacheTop; // 맵 캐시의 좌측 상단 타일 좌표
    private static int cacheRight, cacheBottom; // 맵 캐시의 우측 하단 타일 좌표
    /**
     * At 192x224 the buffer is one 16-pixel tile wider and taller than the 176x208 view (12x14
     * tiles). Tiles are stored at (column mod 12, row mod 14), so it works as a wrapping buffer.
     */
    private static Image pic2; // 타일맵을 보관하는 버퍼
    private static Graphics g3; // 이미지를 씌울 곳, pic2 에 대한 객체이다.
    /**
     * Tile sheet read as a grid of 16x16 cells numbered row by row; its height also selects the
     * passability rule in isSolidTile.
     */
    private static Image bannerImage; // 타일의 이미지
    /**
     * Indexed by the fourth entry of each enemyList row; null entries are skipped when drawing.
     */
    private static Image npcImages[];
    /**
     * Indexed by object kind, the third entry of a mapLinks row; kind 3 in tile group 2 also uses
     * the two following entries as animation frames.
     */
    private static Image[] characterImages;
	
    /**
     * Value 0 enables the hard-coded handling of object kinds 7, 8 and 9 in drawBackground.
     */
    public static int levelId;
    /**
     * Each blocking test runs only while this is still false, so the first hit sticks; nothing in
     * these methods sets it back to false.
     */
    private static boolean blockedFlag;
    /** 객체 종류별 소스 영역(x, y, 폭, 높이) */
    public static int[][] objectBounds;
    /** 플레이어 주인공의 방향 */
    public static int facing;
    /** 플레이어 주인공의 애니메이션 프레임 */
    private static int animFrame;
    /** 플레이어 주인공의 애니메이션 번호 */
    private static int animRow;
    /**
     * Only entry 8 is read here. While attackSkill is active, a value above zero lets the player
     * be repainted in front of objects, and exactly zero lets the skill sprite itself be
     * repainted.
     */
    private static int[] playerStats;
    /**
     * Entries read here: 0 is an on flag (compared with 1), 6 and 7 a size, 11 and 12 a screen
     * position, and 8 to 12 the arguments passed to drawFrame.
     */
    private static int[] attackBox;
    /** 몬스터 종류별 소스 영역(x, y, 폭, 높이) */
    public static int[][] enemyBounds;
    /**
     * bgLayer, attackSkill and attackAnim are compared by identity with activeSprites to tell
     * which action is playing; only bgLayer with animRow 0 to 2 makes enemies and level-0 kinds 7
     * and 8 block.
     */
    public static Sprite bgLayer;
    public static Sprite attackSkill;
    public static Sprite attackAnim;
    public static Sprite activeSprites;
    /**
     * Drawn for level-0 objects of kind 9, and idleFrame advances once for each such object drawn.
     */
    public static Sprite conduit;
    /** conduit 스프라이트의 애니메이션 프레임 */
    private static int idleFrame;

    /**
     * 플레이어 위치에 따라 카메라를 이동시킨다.
     * 플레이어가 맵 가장자리 48 픽셀 안에 있으면 카메라를 맵 끝에 고정한다.
     * @param my 이동 모드(0 만 처리한다)
     * @param friendX 카메라 X 이동량
     * @param friendY 카메라 Y 이동량
     */
    private static void moveMyPosition(int my, int friendX, int friendY) {
    	
        // Thresholds lie 48 pixels plus the canvas size short of the far map edges. For example,
        // mapWidth 400 and canvasWidth 16 give x1 = 336, so a playerX of 340 pins cameraX at 400 -
        // 176 = 224.
        int y1 = mapHeight - (48 + canvasHeight);
        int x1 = mapWidth - (48 + canvasWidth);

        // Only mode 0 moves the camera; any other value leaves it unchanged.
        switch (my) {

        case 0:
            if(playerX <= 48) {
            	cameraX = 0;
            } else if(playerX >= x1) {
            	cameraX = mapWidth - 176;
            } else {
                // Between the edge zones the camera just shifts by the given delta; drawMap and
                // updateTileCache clamp it to the map afterwards.
                cameraX += friendX;
            }

            if(playerY <= 48) {
            	cameraY = 0;
            	return;
            }
            if(playerY >= y1) {
            	cameraY = mapHeight - 208;
            	return;
            }
            cameraY += friendY;
            break;
        default:
            break;
        }
    }
    
    
    /**
     * 타일맵 버퍼를 한 번만 만든다.
     */
    private static final void initMapBuffer() {
    	
        // The buffer is made once and reused, so its tile contents carry over between frames and
        // drawMap only redraws the parts that change.
        if (pic2 == null) {
        	pic2 = Image.createImage(192, 224);
            g3 = pic2.getGraphics(); // g3 그래픽 객체를 얻는다.
        }
    }
    
    /**
     * 실제로 타일맵을 그린다.
     * 내부적으로 카메라 좌표가 변동되었을때 그래픽을 위한 변수들도 업데이트한다.
     *
     * @param g 그래픽
     */
    private static final void drawMap(Graphics g) {
    	
        // Keeps the camera in [0, mapWidth - 176] and [0, mapHeight - 208]; the upper bounds are
        // applied last, so they win when the map is smaller than the view.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }

        if (cameraY > mapHeight - 208) {
            cameraY = mapHeight - 208;
        }

        // Inclusive tile range now covered by the view. At cameraX 0 it spans columns 0 to 176 >>
        // 4 = 11, twelve columns, matching the buffer's width in tiles.
        int x = cameraX >> 4;// to MAP
        int y = cameraY >> 4;// to MAP
        int h = cameraX + 176 >> 4;//  MAP 할당 X
        int k = cameraY + 208 >> 4;//  MAP 할당 Y

        // Columns are updated first, filling only the newly exposed columns over the new row
        // range. Rows are then filled across the new column range, so a diagonal move still draws
        // every new tile.
        if (x != cacheLeft || h != cacheRight) {

            // Moving right renders from the old right edge plus one to the new right edge; moving
            // left renders from the new left edge to the old left edge minus one. A move within
            // the same tiles changes neither bound and draws nothing.
            if (h > cacheRight) {
                renderTiles(cacheRight + 1, y, h, k);

            } else if (x < cacheLeft) {
                renderTiles(x, y, cacheLeft - 1, k);
            }

            // Recorded after rendering, so the next frame compares against what pic2 now holds.
            cacheLeft = x;
            cacheRight = h;
        }

        if (y != cacheTop || k != cacheBottom) {

            if (k > cacheBottom) {
                renderTiles(x, cacheBottom + 1, h, k);

            } else if (y < cacheTop) {
                renderTiles(x, y, h, cacheTop - 1);
            }

            cacheTop = y;
            cacheBottom = k;
        }

        // The view's top-left corner lands at (cameraX mod 192, cameraY mod 224) inside the
        // wrapping buffer.
        int width = pic2.getWidth();  // 버퍼 폭
        int height = pic2.getHeight();// 버퍼 높이
        int offsetX = cameraX % width;
        int offsetY = cameraY % height;
        int l = cameraX + 176;
        int i1 = cameraY + 208;

        // True when the view does not wrap past the buffer's edge on that axis. For example,
        // cameraX 10 gives 10 < 186, one piece; cameraX 100 gives offsetX 100 and 276 mod 192 =
        // 84, so it wraps.
        boolean flag = (offsetX < l % width);
        boolean flag1 = (offsetY < i1 % height);

        // Neither axis wraps, so the whole view is copied in one piece.
        if (flag && flag1) {
            drawBufferRegion(g, offsetX, offsetY, 176, 208, 0, 0); // 화면 부분

        } else if (flag1) {

            // Horizontal wrap only. With cameraX 100 the first piece is 92 pixels wide from buffer
            // x 100, and the second is 84 pixels from buffer x 0, drawn at screen x 92; together
            // they make 176.
            int i2 = width - offsetX;

            drawBufferRegion(g, offsetX, offsetY, i2, 208, 0, 0);
            drawBufferRegion(g, 0, offsetY, l % width, 208, i2, 0);

        } else if (flag) {

            // Vertical wrap only: the top piece runs to the buffer's bottom, and the rest comes
            // from buffer row 0 and is drawn below it.
            int j2 = height - offsetY;
            drawBufferRegion(g, offsetX, offsetY, 176, j2, 0,0);
            drawBufferRegion(g, offsetX, 0, 176, i1 % height, 0,j2);

        } else {

            // Both axes wrap, so the view is stitched together from four corner pieces of the
            // buffer.
            int k2 = width - offsetX;
            int l2 = height - offsetY;

            drawBufferRegion(g, offsetX, offsetY, k2, l2,0, 0);
            drawBufferRegion(g, 0, offsetY, l % width, l2,k2, 0);
            drawBufferRegion(g, offsetX, 0, k2, i1 % height,0, l2);
            drawBufferRegion(g, 0, 0, l % width, i1 % height,k2, l2);
        }
    }

    /**
     * 타일맵의 캐시를 강제로 업데이트한다.
     */
    private static final void updateTileCache() {
    	
        // Same clamping as in drawMap, so the range computed below lies inside the map.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }

        if (cameraY > mapHeight - 208) {
            cameraY = mapHeight - 208;
        }

        // Resets the cache to exactly the view's range and redraws every tile in it, so pic2 must
        // already exist. drawMap's partial updates build on this full fill for the current map and
        // camera.
        cacheLeft = cameraX >> 4;
        cacheTop = cameraY >> 4;
        cacheRight = cameraX + 176 >> 4;//176/16=11
        cacheBottom = cameraY + 208 >> 4;//208/16=13

        renderTiles(cacheLeft, cacheTop, cacheRight, cacheBottom);
    }

    /**
     *
     * @param   g  그래픽
     * @param   x  소스 x 평면
     * @param   y  소스 y 평면
     * @param   w  소스 width 폭
     * @param   h  소스 height 높이
     * @param   x1 대상 x 평면
     * @param   y1 대상 y 평면
     */
    private static final void drawBufferRegion(Graphics g, int x, int y, int w, int h, int x1, int y1) {

        // The clip limits output to the destination rectangle, and the whole buffer is drawn
        // shifted so that source point (x, y) falls at (x1, y1). Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, and the clip stays set on g after this returns.
        g.setClip(x1, y1, w, h);
        g.drawImage(pic2, x1 - x, y1 - y, 20);
    }

    /**
     * 지정한 타일 영역을 버퍼에 그린다.
     *
     * @param k 좌측 x 타일 번호
     * @param l 상단 y 타일 번호
     * @param j 우측 x 타일 번호
     * @param i 하단 y 타일 번호
     */
    private static final void renderTiles(int k, int l, int j, int i) {
    	
        // Buffer size in tiles, 12 by 14 for the 192x224 buffer, used to wrap tile positions into
        // it.
        int i1 = pic2.getWidth() >> 4;//12
        int j1 = pic2.getHeight() >> 4; //14
        int k1 = 0;

        // With an empty map the modulo below would divide by zero, so nothing is drawn.
        if (mapRows == 0) {
            return;
        }

        for (int l1 = l; l1 <= i; l1++) {

            for (int i2 = k; i2 <= j; i2++) {

                // Map coordinates are wrapped by the map size, so positions past the map edge
                // repeat tiles from the opposite side.
                int j2 = tileMap[l1 % mapRows][i2 % mapCols];

                // Only the low three digits pick the tile image; the thousands part is the script
                // id that canPass2 reads.
                k1 = j2 % 1000;

                // Position inside pic2. For example, map column 13 goes to buffer column 13 mod 12
                // = 1, which is x = 16.
                int k2 = i2 % i1 << 4;
                int l2 = l1 % j1 << 4;

                // Clipping to one 16x16 cell means that drawing the whole tile sheet leaves only
                // the chosen tile visible.
                g3.setClip(k2, l2, 16, 16);

                // Source cell of tile k1, counted row by row. With a sheet 160 pixels wide (10
                // tiles per row), tile 23 sits at column 3, row 2, which is source (48, 32).
                int i3 = k1 % (bannerImage.getWidth() >> 4) << 4;
                int j3 = (k1 / (bannerImage.getWidth() >> 4)) << 4;

                drawImageAt(g3, bannerImage, k2 - i3, l2 - j3);
            }
        }
    }

    /**
     *
     * @param g 그래픽
     * @param pImage 이미지
     * @param x 대상 x,y
     * @param y 대상 x,y
     */
    private static final void drawImageAt(Graphics g, Image pImage, int x, int y) {
        g.drawImage(pImage, x, y, 20);
    }

    /**
     * 객체들의 좌표를 업데이트하여 그린다.
     *
     * @param g 그래픽
     */
    private void drawBackground(Graphics g) {
    	
        // Each mapLinks row holds x, y and an object kind; the kind indexes both objectBounds and
        // characterImages.
        if(mapLinks == null || mapLinks.length == 0)
            return;

        int j3 = 0;
        int k4 = 0;

        // j3 and k4 become the origin of the player's collision box. The frame offset is
        // subtracted on X when facing is 3 and added otherwise; any other facing leaves the origin
        // at 0, 0.
        switch (facing) {
        
        	case 0:
        	case 1:
        	case 2:
        		j3 = playerX + getFrameX(animFrame, animRow, activeSprites);
        		k4 = playerY + getFrameY(animFrame, animRow, activeSprites);
            break;
        	case 3:
        		j3 = playerX - getFrameX(animFrame, animRow, activeSprites);
        		k4 = playerY + getFrameY(animFrame, animRow, activeSprites);
        	break;
        	default:
            break;
        }

        // Walks the list from the last row to the first, so earlier rows are painted on top of
        // later ones.
        for (int i =mapLinks.length - 1; i >= 0; i--) {            

        	// Objects off screen are neither drawn nor tested for collision.
        	if(isOnScreen(mapLinks[i][0], mapLinks[i][1], objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3])) {
              
				// For level 0, kind 8 reuses the kind-7 image, mirrored through Nokia
				// DirectGraphics.
				if (levelId == 0 && mapLinks[i][2] == 8) {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					
					// 앞 번호의 이미지를 좌우 반전하여 그린다.
					dg.drawImage(characterImages[mapLinks[i][2] - 1], mapLinks[i][0] - cameraX, mapLinks[i][1] - cameraY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				} else 	if (levelId == 0 && mapLinks[i][2] == 9) {
					// The conduit sprite is anchored at the object's bottom centre. idleFrame then
					// wraps to 0 after the last frame of row 0, whose frame count is taken as
					// pointData[0].length >> 2.
					if(conduit != null) conduit.paint(mapLinks[i][0] + (objectBounds[mapLinks[i][2]][2] >> 1) - cameraX, mapLinks[i][1] + objectBounds[mapLinks[i][2]][3] - cameraY, true, false, 0, idleFrame, g);
					if (idleFrame == (conduit.pointData[0].length >> 2) -1) idleFrame = 0;
					else idleFrame ++;
					
				} else if(tileGroup() == 2 && mapLinks[i][2] == 3) {
					// 프레임 카운터에 따라 세 장의 이미지를 번갈아 그린다.
					if (frameCounter % 6 >= 4) {
                        // frameCounter mod 6 of 4 or 5 draws the base image, 2 or 3 the next one,
                        // and 0 or 1 the one after that.
                        drawImageClipped(characterImages[mapLinks[i][2]], objectBounds[mapLinks[i][2]][0], objectBounds[mapLinks[i][2]][1], objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3], g, mapLinks[i][0] - cameraX, mapLinks[i][1]
                                - cameraY);
                    } else if (frameCounter % 6 >= 2) {
                        drawImageClipped(characterImages[mapLinks[i][2] + 1], objectBounds[mapLinks[i][2]][0], objectBounds[mapLinks[i][2]][1], objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3], g, mapLinks[i][0] - cameraX, mapLinks[i][1]
                                - cameraY);
                    } else {
                        drawImageClipped(characterImages[mapLinks[i][2] + 2], objectBounds[mapLinks[i][2]][0], objectBounds[mapLinks[i][2]][1], objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3], g, mapLinks[i][0] - cameraX, mapLinks[i][1]
                                - cameraY);
                    }
				} else {
					drawImageClipped(characterImages[mapLinks[i][2]], objectBounds[mapLinks[i][2]][0], objectBounds[mapLinks[i][2]][1], objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3], g, mapLinks[i][0] - cameraX, mapLinks[i][1]
							- cameraY);
				}
				
                // Level-0 kinds 7 and 8 block with a fixed 25x20 box 60 pixels below the object's
                // top, with kind 8 shifted 23 pixels right. These kinds skip the in-front repaint
                // below.
                if(levelId == 0 && mapLinks[i][2] == 7) {
                    if(!blockedFlag && activeSprites == bgLayer && animRow <= 2 && animRow >= 0) {
                    	blockedFlag = overlaps(j3, k4, canvasWidth, canvasHeight, mapLinks[i][0] , mapLinks[i][1] + 60, 25, 20);
                    }
                    
                } else if(levelId == 0 && mapLinks[i][2] == 8) {
                    if(!blockedFlag && activeSprites == bgLayer && animRow <= 2 && animRow >= 0)
                    {
                    	blockedFlag = overlaps(j3, k4, canvasWidth, canvasHeight, mapLinks[i][0] + 23, mapLinks[i][1] + 60, 25, 20);// 레벨 0 의 고정된 충돌 영역
                    }
                    
                } else {
                	
                    // Other objects block only with a strip across their full width, k pixels
                    // tall, starting l pixels down. An object 50 tall gives l = 20 and k = 5,
                    // which is rows 20 to 24; the part below l + k is where the player counts as
                    // standing in front.
                    int l = objectBounds[mapLinks[i][2]][3] - 30;
                    if (l < 0)
                    {
                        l = 0;
                    }
                    // k is 5, but never taller than the object itself.
                    int k = 5;
                    if (k > objectBounds[mapLinks[i][2]][3])
                    {
                        k = objectBounds[mapLinks[i][2]][3];
                        
                    }

                    // Blocks while activeSprites is bgLayer with animRow 0 to 2, or attackAnim
                    // with animRow 3 to 5.
                    if(!blockedFlag && (activeSprites == bgLayer && animRow <= 2 && animRow >= 0 || activeSprites == attackAnim && animRow <= 5 && animRow >= 3)) {
                    	blockedFlag = overlaps(j3, k4, canvasWidth, canvasHeight, mapLinks[i][0], mapLinks[i][1] + l, objectBounds[mapLinks[i][2]][2], k);
                    }

                    // 플레이어 이미지가 오브젝트 앞에 다시 그려져야 하는지 판단하는 부분
                    if((activeSprites != bgLayer) && (activeSprites != attackSkill || playerStats[8] <= 0) || !overlaps(j3, k4, canvasWidth, canvasHeight, mapLinks[i][0], mapLinks[i][1]
                      + l + k, objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3] - (l + k))
                      || centerY() <= mapLinks[i][1] - cameraY + (objectBounds[mapLinks[i][2]][3] >> 1))
                    {
                        // Reached when the player is not repainted in front. If the skill is
                        // active with playerStats[8] at 0, its box reaches the object's lower
                        // part, and the player's centre is below the object's middle, the skill
                        // sprite is painted again at the attack box's bottom centre.
                        if(activeSprites == attackSkill && playerStats[8] == 0 && overlaps(attackX, attackY, attackW, attackH , mapLinks[i][0], mapLinks[i][1] + l + k, objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3] - (l + k))
                          && centerY() > mapLinks[i][1] - cameraY + (objectBounds[mapLinks[i][2]][3] >> 1))
                        {
                            
                        	// Uses the previous frame, wrapping from 0 to the last frame of the
                        	// row.
                        	int i1 = 0;
                            if(animFrame == 0) {
                            	i1 = (activeSprites.pointData[animRow].length >> 2) - 1;
                            } else {
                            	i1 = animFrame - 1;
                            }
                            
                            int i5 = attackX + (attackW >> 1);
                            int j5 = attackY + attackH;
                            
                            j3 = offsetX(i5);
                            
                            k4 = offsetY(j5);
                            
                            if(activeSprites != null) {
                            	activeSprites.paint(j3, k4, facing != 3, false, animRow, i1, g);
                            }
                            
                        } else if(activeSprites == attackAnim && overlaps(j3, k4, canvasWidth, canvasHeight, mapLinks[i][0], mapLinks[i][1]
                          + l + k, objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3] - (l + k))
                          && centerY() > mapLinks[i][1] - cameraY + (objectBounds[mapLinks[i][2]][3] >> 1)) {
                            
                        	// For attackAnim standing in front, the shared animFrame is stepped
                        	// back one (wrapping from 0 to the last frame) before paintPlayer
                        	// draws the player over the object.
                        	if(animFrame == 0) {
                            	animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                            } else {
                            	animFrame--;
                            }
                            
                            paintPlayer(g, false, true);
                        }
                    }
                    else
                    {
                        // The player stands in front: the lower part overlaps and the centre is
                        // below the object's middle. animFrame is stepped back one, wrapping, and
                        // paintPlayer draws the player again above the object.
                        if(animFrame == 0) {
                        	animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                        } else {
                        	animFrame--;
                        }
                        
                        paintPlayer(g, false, true);
                    }

                    // An active attack box that overlaps the object's lower part is redrawn
                    // through drawFrame so it stays above the object; its screen position is
                    // turned into map pixels by adding the camera.
                    if(attackBox[0] == 1 && overlaps(attackBox[11] + cameraX, attackBox[12] + cameraY, attackBox[6], attackBox[7], mapLinks[i][0], mapLinks[i][1] + l + k, objectBounds[mapLinks[i][2]][2], objectBounds[mapLinks[i][2]][3] - (l + k))) {
                        
                    	drawFrame(g, attackBox[8], attackBox[9], attackBox[10], attackBox[11], attackBox[12]);
                    }
                    
                }
            }
        }
    }
    /**
     * 
     * 몬스터 좌표를 업데이트하여 그린다.
     * @param g 그래픽
     */
    private static void drawEnemies(Graphics g) {
    	
        // enemyList rows hold x, y, a kind indexing enemyBounds, and an image index into
        // npcImages.
        if(enemyList == null || enemyList.length == 0)
            return;

        int j = 0;
        int k = 0;
        
       // Reverse order, as for objects.
       for (int i = enemyList.length - 1; i >= 0; i--)
        {
            
           if(isOnScreen(enemyList[i][0], enemyList[i][1], enemyBounds[enemyList[i][2]][2], enemyBounds[enemyList[i][2]][3]))
            {
                if(npcImages[enemyList[i][3]] != null) {
                      drawImageClipped(npcImages[ enemyList[i][3]], enemyBounds[enemyList[i][2]][0],
                      enemyBounds[enemyList[i][2]][1], enemyBounds[enemyList[i][2]][2],  enemyBounds[enemyList[i][2]][3],g, enemyList[i][0] - cameraX, enemyList[i][1] - cameraY);
                }
                
                // Blocking is tested only while blockedFlag is false and activeSprites is bgLayer
                // with animRow 0 to 2.
                if(!blockedFlag && activeSprites == bgLayer && animRow <= 2 && animRow >= 0) {
                    
                	int k1 = playerY + getFrameY(animFrame, animRow, activeSprites);
                	int l1;
                    if(facing == 3) {
                    	l1 = playerX - getFrameX(animFrame, animRow, activeSprites);
                    } else {
                    	l1 = playerX + getFrameX(animFrame, animRow, activeSprites);
                    }
                    
                    // 바라보는 방향으로 3 픽셀 앞을 검사한다.
                    switch(facing) {
                    // The probe box is shifted 3 pixels ahead: facing 0 moves it up, 1 down, 2
                    // left and 3 right.
                    case 0: k1 -= 3; break;
                    case 1: k1 += 3; break;
                    case 2: l1 -= 3; break;
                    case 3: l1 += 3; break;
                    }
                    
                    // The enemy's blocking box is inset 8 pixels on each side and spans its height
                    // minus 22 from the top, so a 48x40 kind gives a 32x18 box. If the height is
                    // under 22, the full height is used.
                    int i2 = enemyBounds[enemyList[i][2]][3] - 22;
                    
                    if (i2 < 0) i2 = enemyBounds[enemyList[i][2]][3];
                    blockedFlag = overlaps(l1, k1, canvasWidth, canvasHeight, enemyList[i][0] + 8, enemyList[i][1], enemyBounds[enemyList[i][2]][2] - 16, i2);
                }
            }
        }
    }
    /**
     * 캐릭터 박스가 이동 방향으로 지나갈 수 있는지 검사한다.
     * @param i,l4 좌표 
     * @param j,i4 폭,높이
     * @param j4 방향 0=상,1=하,2=좌,3=우
     * @param j5 99 이면 타일 이벤트를 실행하고 막힌 경우 플레이어 위치를 보정한다
     * @return 지나갈 수 있으면 true
     */
    private static boolean canPass2(int i, int l4, int j, int i4, int j4, int j5) {
    	
    	// Each sampled tile value is split into a tile index (value % 1000) and a script id (value
    	// / 1000). In mode 99 the first sample with a nonzero id is passed to
    	// ScriptManager.enqueueById and the move is refused; otherwise the move passes only if
    	// isSolidTile accepts every sample.
    	int touchPoint = 0x00;

        switch(j4) {
        	case 0: // Ypos--
        		// Moving up with a negative top is refused; otherwise case 0 falls through into
        		// the vertical code shared with case 1.
        		if(l4 < 0) {
        			return false;
        		}
        	case 1: // Ypos++
        {
            	// The box's x is clamped so the sampled columns lie within the map width.
            	if(i < 0) {
            		i = 0;
            	}
            	
            	if(i + j > mapWidth - 1) {
            		i = mapWidth - 1 - j;
            	}
            
              // Move the last position of Character box
              if(l4 + i4 >= mapHeight - 1) {
            	  // A box whose bottom reaches mapHeight - 1 is refused in both vertical
            	  // directions.
            	  return false;
              }

              // The sampled row is the bottom edge when moving down and 16 pixels above it when
              // moving up. Top 100 and height 24 give row 108 >> 4 = 6 going up and 124 >> 4 = 7
              // going down.
              if (j4 == 0) {
                  touchPoint = l4 + i4 - 16;
              } else {
                  touchPoint = l4 + i4;
              }
              
             // The number of samples grows with width: two up to 16 pixels, three up to 32, four
             // up to 48. Wider boxes print an error and are refused.
             if((j <= 16)) {

                  int tByte_A_left = tileMap[touchPoint >> 4][i >> 4];
                  int left = tByte_A_left % 1000;
                  int charIndex = tByte_A_left / 1000;
                  
                  if(j5 == 99  && charIndex > 0) {
                	  ScriptManager.enqueueById(charIndex);
                	  return false;
                  }

                  int tByte_A_right = tileMap[touchPoint >> 4][i + j - 1 >> 4];
                  int right =  tByte_A_right % 1000;
                  int charIndex2 = tByte_A_right / 1000;

                  if(j5 == 99  && charIndex2 > 0) {
                	  ScriptManager.enqueueById(charIndex2);
                	  return false;
                  }
                  
                  // Without mode 99 the answer is just whether both corners pass, with no side
                  // effects.
                  if(j5 != 99) {
                	  return isSolidTile(left) && isSolidTile(right);
                  }
                  // In mode 99 a full pass returns true; any other outcome refuses the move, after
                  // the nudges below.
                  if(isSolidTile(left) && isSolidTile(right)) {
                  	return true;
                  }
                  // 한쪽만 열려 있으면 열린 쪽으로 플레이어를 조금 밀어 준다.
                  if(isSolidTile(left) && (i + j >> 4) >= (i + i4 - 6 - 4 >> 4))
                  	playerX = playerX % 2 == 0 ? playerX - 2 : playerX - 3;
                  
                  // Subtracting 2 from an even value or 3 from an odd one, and likewise adding,
                  // always lands on an even coordinate; for example, 7 becomes 4 or 10.
                  if(isSolidTile(right) && (i >> 4) <= (i + 6 >> 4)) 
                  	playerX = playerX % 2 == 0 ? playerX + 2 : playerX + 3;
                  return false;
                  
             } else if (j <= 16 * 2) {

                 int tByte_A_any0 = tileMap[touchPoint >> 4][i >> 4];
                 int a0 = tByte_A_any0 % 1000;
                 int charIndex = tByte_A_any0 / 1000;
                 
                 if(j5 == 99 && charIndex > 0) {
                	 ScriptManager.enqueueById(charIndex);
                	 return false;
                 }
                 
                 int midIndex;
                 
                 // The middle sample is at half the width: x 40 and width 32 give (40 + 16) >> 4 =
                 // 3.
                 midIndex = (i + (j >> 1)) >> 4;
                 
                 int tByte_A_any1 = tileMap[touchPoint >> 4][midIndex];
                 int a1 = tByte_A_any1 % 1000;
                 charIndex = tByte_A_any1 / 1000;
                 
                 if(j5 == 99 && charIndex > 0) {
                 	ScriptManager.enqueueById(charIndex);
                 	return false;
                 }

                 int tByte_A_any2 = tileMap[touchPoint >> 4][i + j - 1 >> 4];
                 int a2 = tByte_A_any2 % 1000;
                 charIndex = tByte_A_any2 / 1000;
                 
                 if(j5 == 99 && charIndex > 0) {
                	 ScriptManager.enqueueById(charIndex);
                	 return false;
                 }
                 
                 if(j5 != 99) {
                	 return isSolidTile(a1) && isSolidTile(a0) && isSolidTile(a2);
                 }
                 if(isSolidTile(a1) && isSolidTile(a0) && isSolidTile(a2)) {
                	 return true;
                 }
                 // A blocked middle column refuses the move without any nudge.
                 if(!isSolidTile(a1)) {
                	 return false;
                 }

                 if(isSolidTile(a0) && (i + j >> 4) >= (i + j - 6 - 8 >> 4)) {
                	 playerX = (playerX % 2 == 0) ? playerX - 2 : playerX - 3;
                	 // Unlike the narrow case, the nudged playerX is kept between 0 and mapWidth -
                	 // 1 - j.
                	 if(playerX < 0)
                		 playerX = 0;
                 }
	            
                 if(isSolidTile(a2) && (i >> 4) <= (i + 6 + 8 >> 4)) {
                	 playerX = (playerX % 2 == 0) ? playerX + 2 : playerX + 3;
                	 if(playerX + j > mapWidth - 1)
                		 playerX = mapWidth - 1 - j;
                 }
                 return false;
            	 
             }
             else if(j <= 16 * 3) {

            	int tByte_A_any0 = tileMap[touchPoint >> 4][i >> 4];
                int a0 = tByte_A_any0 % 1000;
                int charIndex = tByte_A_any0 / 1000;
                if(j5 == 99 && charIndex > 0) {
                	 ScriptManager.enqueueById(charIndex);
                	 return false;
                 }
                 
                // Inner samples sit at one third and two thirds of the width: x 0 and width 48
                // give columns 16 >> 4 = 1 and 32 >> 4 = 2.
                int tempPoint = i + j / 3 >> 4;
                int tByte_A_any1 = tileMap[touchPoint >> 4][tempPoint];
                int a1 = tByte_A_any1 % 1000;
                charIndex = tByte_A_any1 / 1000;
                
                if(j5 == 99 && charIndex > 0) {
                	 ScriptManager.enqueueById(charIndex);
                	 return false;
                 }

                tempPoint = i + (j << 1) / 3 >> 4;
                int tByte_A_any2 = tileMap[touchPoint >> 4][tempPoint];
                int a2 = tByte_A_any2 % 1000;
                charIndex = tByte_A_any2 / 1000;
                
                if(j5 == 99 && charIndex > 0) {
               	 ScriptManager.enqueueById(charIndex);
               	return false;
                }

                int tByte_A_any3 = tileMap[touchPoint >> 4][i + j - 1 >> 4];
                int a3 = tByte_A_any3 % 1000;
                charIndex = tByte_A_any3 / 1000;
                
                if(j5 == 99 && charIndex > 0) {
                 	 ScriptManager.enqueueById(charIndex);
                 	return false;
                  }
                
                if(j5 != 99) {
                	return isSolidTile(a2) && isSolidTile(a1) && isSolidTile(a0) && isSolidTile(a3);
                }
                if(isSolidTile(a2) && isSolidTile(a1) && isSolidTile(a0) && isSolidTile(a3)) {
                	return true;
                }
                // Nudging here happens only when both inner columns are open; either way the move
                // is refused.
                if(isSolidTile(a2) && isSolidTile(a1)) {
                  
                  if(isSolidTile(a0) && (i + j >> 4) >= (i + j - 6 - 8 >> 4))
                  {
                  	playerX = (playerX % 2 == 0) ? playerX - 2 : playerX - 3;
                  }
                  
                  if(isSolidTile(a3) && (i >> 4) <= (i + 6 + 8 >> 4)) {
                  	playerX = (playerX % 2 == 0) ? playerX + 2 : playerX + 3;
                  }
                  
                  return false;
                }
                return false;
            } else {
            	// After the message the switch is left and the method returns false.
            	System.out.println("canPass() Error!!!");
            }

            break;
        }

        case 2: // Xpos--
        	// Moving left with a negative x is refused; case 2 then falls through into case 3.
        	if(i < 0) {
        		return false;
        	}
        case 3: // Xpos++
        {
        	// A right edge at or past mapWidth - 1 is refused in both horizontal directions.
        	if(i + j >= mapWidth - 1) {
        		return false;
        	}
	
	        // The sampled column is the left edge when moving left and x + width when moving
	        // right.
	        if (j4 == 2) {
	            touchPoint = i;
	        } else {
	            touchPoint = i + j;
	        }
	
	        // Boxes up to 16 pixels tall sample the top and bottom rows of that column.
	        if(i4 <= 16) {
	        	
	            int tByte_A_any0 = tileMap[l4 >> 4][touchPoint >> 4];
	            int a0 = tByte_A_any0 % 1000;
	            int charIndex = tByte_A_any0 / 1000;
	            
	            if(j5 == 99  && charIndex > 0) {
               	 ScriptManager.enqueueById(charIndex);
               	 return false;
                }

	            int tByte_A_any1 = tileMap[(l4 + i4 - 1) >> 4][touchPoint >> 4];
	            int a1 = tByte_A_any1 % 1000;
	            charIndex = tByte_A_any1 / 1000;
	            
	            if(j5 == 99  && charIndex > 0) {
               	 ScriptManager.enqueueById(charIndex);
               	 return false;
                }

	            if(j5 != 99) {
	            	return isSolidTile(a0) && isSolidTile(a1);
	            }
	            if(isSolidTile(a0) && isSolidTile(a1)) {
	            	return true;
	            }
		            
	            // Mode 99 nudges playerY the same way, by 2 or 3 to an even value.
	            if(isSolidTile(a0) && (l4 >> 4) >= (l4 - 6 - 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY - 2 : playerY - 3;
	            }
		            
	            if(isSolidTile(a1) && (l4 >> 4) <= (l4 + 6 + 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY + 2 : playerY + 3;
	            }
                	
	            return false;
	            
	        }
	        
	        else {// 타일 사이즈보다 큼
	        	
	            // Taller boxes sample only their lower part: a row 12 pixels above the bottom and
	            // the bottom row itself. Top 100 and height 32 give rows 120 >> 4 = 7 and 131 >> 4
	            // = 8.
	            int relativePoint = (l4 + i4 - 16) + 4;
	            
	            int tByte_A_any0 = tileMap[relativePoint >> 4][touchPoint >> 4];
	            
	            int a0 = tByte_A_any0 % 1000;
	            int charIndex = tByte_A_any0 / 1000;
	            
	            if(j5 == 99  && charIndex > 0) {
              	 ScriptManager.enqueueById(charIndex);
              	 return false;
               }
	            
	            int tByte_A_any1 = tileMap[(l4 + i4 - 1) >> 4][touchPoint >> 4];
	            int a1 = tByte_A_any1 % 1000;
	            charIndex = tByte_A_any1 / 1000;
	            
	            if(j5 == 99  && charIndex > 0) {
               	 ScriptManager.enqueueById(charIndex);
               	 return false;
                }

	            if(j5 != 99) {
	            	return isSolidTile(a0) && isSolidTile(a1);
	            }
	            if(isSolidTile(a0) && isSolidTile(a1)) {
	            	return true;
	            }
	            		
	            if(isSolidTile(a0) && (l4 >> 4) >= (l4 - 6 - 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY - 2 : playerY - 3;
	            }
		                
	            if(isSolidTile(a1) && (l4 >> 4) <= (l4 + 6 + 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY + 2 : playerY + 3;
	            }
	        }
	        // Leaves the switch after the nudges, so the move is refused.
	        break;
        }

        default:
        	break;
        }
        
        // Also the result for any direction other than 0 to 3.
        return false;
    }

    
    /**
     * 타일 이미지의 높이에 따라 해당 타일이 지나갈 수 있는 타일인지 판단한다.
     * @param tile_type 타일 번호
     * @return 지나갈 수 있으면 true
     */
    private static boolean isSolidTile(int tile_type) {
    	
    	// The rule depends on the tile sheet's height. A 96-tall sheet lists specific tiles; 128,
    	// 80 and 48 accept every tile up to a fixed index; any other height leaves border at 0, so
    	// only tile 0 passes. A true result is what canPass2 treats as open.
    	boolean result = false;
    	int border = 0;
    
        // For this sheet, tiles 4, 23, 34 and 40 to 47 pass.
        if(bannerImage.getHeight() == 96) {
	       		
        	if((tile_type == 4) || (tile_type == 23) ||
	        	(tile_type == 34) || ((tile_type >= 40) && (tile_type <= 47))) {
        		result = true;
        	} else {
        		result = false;
        	}
        	
        } else {
        	
        	 if(bannerImage.getHeight() == 128) {
        		border = 49;
        	 } else if(bannerImage.getHeight() == 80) {
        		border = 20;
        	 } else if(bannerImage.getHeight() == 48) {
        		border = 13;
        	 }
        	
        	 // The comparison is inclusive: with border 20, tile 20 passes and tile 21 does not.
        	 if(tile_type <= border) { 
        		 result = true;
        	 } else {
        		 result = false;
        	 }
        }
        
        return result;
    }
}
