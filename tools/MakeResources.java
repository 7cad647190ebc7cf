import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the resource files the MIDlet reads (lang.dat, res.bin, gui.bin, 0.mid, 1.mid) into
 * src/main/resources from tools/strings.txt and tools/teams.txt. The art is placeholder art: flat
 * fills of the sizes the code expects, with a one-pixel outline; the player sheet carries the kit
 * marker colours that GameScreen.patchImage replaces, and the font shows its digits.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {

    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        writeStrings();
        List<Object[]> res = new ArrayList<>();
        res.add(entry("flags.png", flags()));
        res.add(entry("pl.png", playerSheet()));
        res.add(entry("SIN", sinTable()));
        res.add(entry("INV_TAN", invTanTable()));
        res.add(entry("font.png", font()));
        res.add(entry("ban.png", png(sheet(128, 16, 1, 2, 0x5A5A78))));
        res.add(entry("ps.png", png(sheet(10, 4, 1, 1, 0x1E4A1E))));
        res.add(entry("ind.png", png(sheet(15, 10, 4, 1, 0xF8F400))));
        res.add(entry("cf.png", png(sheet(5, 12, 1, 1, 0xF8F400))));
        res.add(entry("g1a.png", png(sheet(56, 16, 1, 1, 0xC8C8C8))));
        res.add(entry("text_goal.png", png(sheet(80, 20, 1, 1, 0xF8C800))));
        res.add(entry("text_kickoff.png", png(sheet(80, 20, 1, 1, 0x60A0F0))));
        res.add(entry("ball.png", png(sheet(6, 6, 4, 1, 0xFFFFFF))));
        res.add(entry("bs.png", png(sheet(6, 3, 1, 1, 0x1E4A1E))));
        res.add(entry("ref.png", png(sheet(9, 16, 3, 1, 0x202020))));
        res.add(entry("tiles.png", png(fill(32, 32, 0x2E8B3A))));
        res.add(entry("tiles2.png", png(fill(32, 32, 0x287A33))));
        res.add(entry("g1.png", png(sheet(64, 30, 1, 1, 0xF0F0F0))));
        res.add(entry("g2.png", png(sheet(64, 30, 1, 1, 0xF0F0F0))));
        res.add(entry("cone.png", png(sheet(8, 10, 1, 1, 0xFF7A00))));
        res.add(entry("tuta.png", png(sheet(10, 9, 2, 1, 0xFFB000))));
        writeArchive("res.bin", res);
        List<Object[]> gui = new ArrayList<>();
        gui.add(entry("a.png", png(sheet(12, 8, 1, 2, 0xF8F400))));
        gui.add(entry("b.png", png(sheet(10, 9, 2, 1, 0x40C040, 0xD03030))));
        gui.add(entry("bg.png", png(fill(64, 176, 0x1E3C78))));
        gui.add(entry("s.png", png(sheet(100, 60, 1, 1, 0xE8B41B))));
        gui.add(entry("ms.png", png(sheet(100, 60, 1, 1, 0xFFFFFF))));
        gui.add(entry("cup.png", png(sheet(40, 48, 1, 1, 0xE8C000))));
        gui.add(entry("ti.bin", teams()));
        writeArchive("gui.bin", gui);
        // Track 1 plays in the menus, track 2 in a match.
        Files.write(Paths.get(OUT + "0.mid"), midi(new int[] { 60, 64, 67, 72 }));
        Files.write(Paths.get(OUT + "1.mid"), midi(new int[] { 67, 64, 60, 64 }));
    }

    static Object[] entry(String name, byte[] data) {
        if (data.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException(name + " is too big for a short size");
        }
        return new Object[] { name, data };
    }

    /** Lines "index text"; \n in the text is a line break. An index alone is an empty string. */
    static void writeStrings() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "lang.dat"));
        out.writeInt(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int space = line.indexOf(' ');
            if (Integer.parseInt(space < 0 ? line : line.substring(0, space)) != i) {
                throw new IllegalStateException("strings.txt line " + (i + 1) + " is not index " + i);
            }
            out.writeUTF(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
        }
        out.close();
    }

    /** short header size, short count, (UTF name, int offset, short size) each, then the data. */
    static void writeArchive(String name, List<Object[]> entries) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(table);
        int offset = 0;
        for (Object[] e : entries) {
            byte[] data = (byte[]) e[1];
            tableOut.writeUTF((String) e[0]);
            tableOut.writeInt(offset);
            tableOut.writeShort(data.length);
            offset += data.length;
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
        out.writeShort(4 + table.size());
        out.writeShort(entries.size());
        table.writeTo(out);
        for (Object[] e : entries) {
            out.write((byte[]) e[1]);
        }
        out.close();
    }

    static byte[] sinTable() {
        byte[] table = new byte[90];
        for (int d = 0; d < 90; d++) {
            table[d] = (byte) Math.round(127 * Math.sin(Math.toRadians(d)));
        }
        return table;
    }

    /** At a * 10 + b, atan2(a, b) in whole degrees: a is the X share, b the Y share. */
    static byte[] invTanTable() {
        byte[] table = new byte[100];
        for (int a = 0; a < 10; a++) {
            for (int b = 0; b < 10; b++) {
                table[a * 10 + b] = (byte) Math.round(Math.toDegrees(Math.atan2(a, b)));
            }
        }
        return table;
    }

    static BufferedImage fill(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /** cols x rows frames of w x h, each a flat fill (the colours in turn) with a darker outline. */
    static BufferedImage sheet(int w, int h, int cols, int rows, int... rgb) {
        BufferedImage image = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Color colour = new Color(rgb[(r * cols + c) % rgb.length]);
                g.setColor(colour);
                g.fillRect(c * w, r * h, w, h);
                g.setColor(colour.darker().darker());
                g.drawRect(c * w, r * h, w - 1, h - 1);
            }
        }
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 24 flags of 17 x 12, six to a row, each filled with its team's first kit colour. */
    static byte[] flags() throws IOException {
        List<int[]> colours = teamColours();
        BufferedImage image = new BufferedImage(102, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 24; i++) {
            g.setColor(new Color(colours.get(i)[0]));
            g.fillRect(i % 6 * 17, i / 6 * 12, 17, 12);
            g.setColor(Color.BLACK);
            g.drawRect(i % 6 * 17, i / 6 * 12, 16, 11);
        }
        g.dispose();
        return png(image);
    }

    /**
     * 56 frames of 16 x 16 in a palette PNG: index 0 is the transparent background, then the kit
     * markers colour A, colour B, colour B shaded and skin, then black for the boots.
     */
    static byte[] playerSheet() throws IOException {
        byte[] r = { 0, (byte) 222, (byte) 255, (byte) 181, (byte) 247, 0 };
        byte[] g = { 0, 0, (byte) 255, (byte) 181, (byte) 181, 0 };
        byte[] b = { 0, 33, (byte) 255, (byte) 181, 123, 0 };
        BufferedImage image = new BufferedImage(128, 112, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 6, r, g, b, 0));
        for (int frame = 0; frame < 56; frame++) {
            int x = frame % 8 * 16;
            int y = frame / 8 * 16;
            block(image, x + 6, y + 1, 4, 4, 4);
            block(image, x + 4, y + 5, 8, 5, 1);
            block(image, x + 5, y + 10, 6, 2, 2);
            block(image, x + 5, y + 12, 2, 2, 3);
            block(image, x + 9, y + 12, 2, 2, 3);
            block(image, x + 5, y + 14, 2, 1, 5);
            block(image, x + 9, y + 14, 2, 1, 5);
        }
        return png(image);
    }

    static void block(BufferedImage image, int x, int y, int w, int h, int index) {
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                image.getRaster().setSample(x + i, y + j, 0, index);
            }
        }
    }

    /** '.' then '0' to '9', 8 x 7 each, drawn from the left edge of the cell. */
    static byte[] font() throws IOException {
        BufferedImage image = new BufferedImage(88, 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 9);
        g.setFont(font);
        g.setColor(Color.WHITE);
        String glyphs = ".0123456789";
        for (int i = 0; i < glyphs.length(); i++) {
            String s = glyphs.substring(i, i + 1);
            Rectangle ink = font.createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(null, 0, 0);
            g.setClip(i * 8, 0, 8, 7);
            g.drawString(s, i * 8 - ink.x, 7);
        }
        g.dispose();
        return png(image);
    }

    /** The lines of teams.txt that are neither comments nor empty: per team 1 colour line, 11 players. */
    static List<String> teamLines() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("tools/teams.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        if (lines.size() != 24 * 12) {
            throw new IllegalStateException("teams.txt needs 24 teams of 11 players");
        }
        return lines;
    }

    static List<int[]> teamColours() throws IOException {
        List<int[]> colours = new ArrayList<>();
        List<String> lines = teamLines();
        for (int t = 0; t < 24; t++) {
            String[] f = lines.get(t * 12).split(" ");
            int[] c = new int[5];
            for (int i = 0; i < 5; i++) {
                c[i] = Integer.parseInt(f[i], 16);
            }
            colours.add(c);
        }
        return colours;
    }

    /**
     * A byte count, then per team five colour ints and eleven players (UTF name, then kick
     * strength, speed and skill bytes).
     */
    static byte[] teams() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> lines = teamLines();
        List<int[]> colours = teamColours();
        out.writeByte(24);
        for (int t = 0; t < 24; t++) {
            for (int c : colours.get(t)) {
                out.writeInt(c);
            }
            for (int p = 1; p <= 11; p++) {
                String line = lines.get(t * 12 + p);
                String[] f = line.split(" ");
                int n = f.length - 3;
                String name = line.substring(0, line.length() - (f[n] + f[n + 1] + f[n + 2]).length() - 3);
                out.writeUTF(name);
                for (int i = n; i < f.length; i++) {
                    out.writeByte(Integer.parseInt(f[i]));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A Standard MIDI file of format 0: the notes as quarter notes, then the end of the track. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }
}
