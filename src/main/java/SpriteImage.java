/*
 * Wraps an LCDUI Image with its size and a clip offset, so one sheet can serve as many tiles.
 * Whole images come from a resource or from a patched copy of image bytes. Tiles are either copied
 * into their own image or share the sheet and are drawn through a clip window at an offset; split
 * produces the shared kind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage
{
    private Image image;
    public final short width;
    public final short height;
    private int clipOffsetX;
    private int clipOffsetY;

    public SpriteImage(final String path) {
        final byte[] resource = GameScreen.readResource(path);
        this.image = Image.createImage(resource, 0, resource.length);
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
    }

    public SpriteImage(final byte[] data, final int index, final int value) {
        // Patches a copy, so the caller's data stays unchanged across repeated calls with
        // different index and value.
        final byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        GameScreen.patchImage(copy, index, value);
        this.image = Image.createImage(copy, 0, copy.length);
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
    }

    public SpriteImage(final SpriteImage source, final int mode) {
        this.width = source.width;
        this.height = source.height;
    }

    /**
     * Tiles are numbered row by row. A 64-pixel-wide sheet with 16-pixel tiles has 4 columns, so
     * tileIndex 6 is column 2, row 1, and is copied by drawing the sheet at (-32, -16) into a new
     * image. Anchor 20 is TOP | LEFT.
     */
    public SpriteImage(final String path, final int tileWidth, final int tileHeight, final int tileIndex) {
        final SpriteImage sheet = new SpriteImage(path);
        final int columns = sheet.width / tileWidth;
        this.width = (short)tileWidth;
        this.height = (short)tileHeight;
        final int column = tileIndex % columns;
        final int row = tileIndex / columns;
        this.image = Image.createImage(tileWidth, tileHeight);
        this.image.getGraphics().drawImage(sheet.image, -(column * tileWidth), -(row * tileHeight), 20);
    }

    // A tile that shares the source image and is drawn through a clip window.
    public SpriteImage(final SpriteImage source, final int column, final int row, final int tileWidth, final int tileHeight) {
        this.width = (short)tileWidth;
        this.height = (short)tileHeight;
        this.image = source.image;
        this.clipOffsetX = column * tileWidth;
        this.clipOffsetY = row * tileHeight;
    }

    /**
     * Tiles come out row by row, and integer division drops any partial tile at the right or
     * bottom, so a 50-pixel width with 16-pixel tiles gives 3 columns.
     */
    public SpriteImage[] split(final int tileWidth, final int tileHeight) {
        final int columns = this.width / tileWidth;
        final int rows = this.height / tileHeight;
        final SpriteImage[] tiles = new SpriteImage[rows * columns];
        int index = 0;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                tiles[index++] = new SpriteImage(this, j, i, tileWidth, tileHeight);
            }
        }
        return tiles;
    }

    /**
     * Clips to the tile rectangle and shifts the shared image back by the tile's offset so only
     * that tile shows; the clip stays set on graphics afterwards.
     */
    public void drawClipped(final Graphics graphics, final int x, final int y)
    {
        graphics.setClip(x, y, this.width, this.height);
        graphics.drawImage(this.image, x - this.clipOffsetX, y - this.clipOffsetY, 20);
    }

    public void drawAt(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.image, x, y, 20);
    }

    public void drawClippedCopy(final Graphics graphics, final int x, final int y)
    {
        graphics.setClip(x, y, this.width, this.height);
        graphics.drawImage(this.image, x - this.clipOffsetX, y - this.clipOffsetY, 20);
    }
}
