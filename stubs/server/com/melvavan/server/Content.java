/*
 * Builds an EPUB zip from a book's parts: each part's chapters are collected into one list,
 * prefixed with the part name when there is more than one part. The loop over that list writes
 * each chapter page and fills the manifest, spine and table-of-contents builders, which are only
 * written into content.opf and toc.ncx after it ends. png draws a solid-colour image whose hue
 * comes from a hash of "kind/name", and caches it per key in a concurrent map.
 */
package com.melvavan.server;

import com.melvavan.server.Store.Product;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files the replacement server (part of the small working replacement of the app's REST server)
 * builds: a story's EPUB from its seed text, and solid-colour placeholder PNGs for its image
 * URLs.
 */
final class Content {

	private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<String, byte[]>();

	private Content() {
	}

	/**
	 * An EPUB 2 book: "mimetype" stored first, META-INF/container.xml, an OPF with manifest and
	 * spine, an NCX table of contents with one entry per chapter, one stylesheet, an XHTML page
	 * per chapter, and a copyright page (id "legal") kept out of the reading order.
	 */
	static byte[] epub(Product book, String author, List<Product> parts) {
		List<String[]> chapters = new ArrayList<String[]>();
		for (Product part : parts)
			for (String[] c : part.chapters)
				chapters.add(parts.size() > 1 ? new String[] { part.name + ": " + c[0], c[1] } : c);
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			add(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
					+ "</container>\n");
			add(zip, "OEBPS/style.css", "body { font-family: serif; margin: 0 5%; }\n"
					+ "h1 { font-size: 1.4em; text-align: center; }\np { text-indent: 1.2em; margin: 0 0 0.4em 0; }\n");
			for (int i = 0; i < chapters.size(); i++) {
				String id = "chapter" + (i + 1);
				StringBuilder body = new StringBuilder("<h1>").append(xml(chapters.get(i)[0])).append("</h1>\n");
				for (String paragraph : chapters.get(i)[1].split("\\n\\s*\\n"))
					body.append("<p>").append(xml(paragraph.trim())).append("</p>\n");
				add(zip, "OEBPS/" + id + ".xhtml", page(chapters.get(i)[0], body.toString()));
				manifest.append("<item id=\"").append(id).append("\" href=\"").append(id)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
				spine.append("<itemref idref=\"").append(id).append("\"/>\n");
				nav.append("<navPoint id=\"nav").append(i + 1).append("\" playOrder=\"").append(i + 1)
						.append("\"><navLabel><text>").append(xml(chapters.get(i)[0])).append("</text></navLabel><content src=\"")
						.append(id).append(".xhtml\"/></navPoint>\n");
			}
			int year = Calendar.getInstance().get(Calendar.YEAR);
			Calendar released = Calendar.getInstance();
			released.setTimeInMillis(book.released);
			add(zip, "OEBPS/legal.xhtml", page("Copyright", "<p>" + xml(book.name) + "</p>\n<p>Copyright &#169; "
					+ released.get(Calendar.YEAR) + " " + xml(author) + ". All rights reserved.</p>\n"));
			add(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
					+ "<dc:title>" + xml(book.name) + "</dc:title>\n<dc:creator>" + xml(author) + "</dc:creator>\n"
					+ "<dc:language>en</dc:language>\n<dc:identifier id=\"bookid\">urn:melvavan:product:" + book.id
					+ "</dc:identifier>\n<dc:date>" + year + "</dc:date>\n</metadata>\n<manifest>\n"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
					+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n"
					+ "<item id=\"legal\" href=\"legal.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
					+ manifest + "</manifest>\n<spine toc=\"ncx\">\n" + spine
					+ "<itemref idref=\"legal\" linear=\"no\"/>\n</spine>\n</package>\n");
			add(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
					+ "<head><meta name=\"dtb:uid\" content=\"urn:melvavan:product:" + book.id + "\"/></head>\n"
					+ "<docTitle><text>" + xml(book.name) + "</text></docTitle>\n<navMap>\n" + nav + "</navMap>\n</ncx>\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String page(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + xml(title)
				+ "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>\n" + body
				+ "</body></html>\n";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A solid-colour PNG, the colour taken from the image's kind and name, sized for its kind
	 * (covers upright, banners wide, flags and badges small).
	 */
	static byte[] png(String kind, String name) {
		return PNGS.computeIfAbsent(kind + "/" + name, key -> {
			int w = 96, h = 96;
			if (kind.equals("products")) {
				w = 120;
				h = 180;
			} else if (kind.equals("banners") || kind.equals("dashboards")) {
				w = 480;
				h = 160;
			} else if (kind.equals("flags") || kind.equals("badges") || kind.equals("status")) {
				w = 32;
				h = 24;
			}
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}
}
