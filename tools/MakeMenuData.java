/*
 * Turns a line-based text source into the binary menu file, using DataOutputStream's big-endian
 * bytes and modified UTF-8 strings. Reading sorts each line into menus, pages or hud. Writing then
 * emits five blocks in a fixed order: menu text for each language, the number pairs of each row,
 * the row ids, the pages and the hud labels. Every count is a single byte.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the menu data file that GameScreen2.loadData reads from the readable source in
 * data/menus.txt: java tools/MakeMenuData.java data/menus.txt src/main/resources/sz
 */
public class MakeMenuData {

	public static void main(String[] args) throws IOException {
		List<List<String[]>> menus = new ArrayList<>();
		List<List<String>> pages = new ArrayList<>();
		List<String[]> hud = new ArrayList<>();
		String section = "";
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			// Comment and blank lines are skipped, so they never become rows.
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			// The rest of a "menu" header line is ignored. Lines before any header fall through to
			// hud.
			if (line.startsWith("menu ")) {
				section = "menu";
				menus.add(new ArrayList<>());
			} else if (line.equals("pages") || line.equals("hud")) {
				section = line;
			} else if (line.equals("page")) {
				pages.add(new ArrayList<>());
			} else if (section.equals("menu")) {
				// A row holds id|pairs|English|German, and the limit -1 keeps trailing empty
				// fields so that field 3 exists even when blank.
				menus.get(menus.size() - 1).add(line.split("\\|", -1));
			} else if (section.equals("pages")) {
				pages.get(pages.size() - 1).add(line);
			} else {
				hud.add(line.split("\\|", -1));
			}
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
			// Menus at language * 10 + menu; English uses 0-9, German from 10.
			out.writeByte(10 + menus.size());
			for (int language = 0; language < 2; language++) {
				for (int menu = 0; menu < (language == 0 ? 10 : menus.size()); menu++) {
					List<String[]> rows = menu < menus.size() ? menus.get(menu) : new ArrayList<>();
					out.writeByte(rows.size());
					for (String[] row : rows) {
						// Language 0 reads field 2 and language 1 field 3, each split on ";" into
						// its lines.
						writeStrings(out, row[2 + language].split(";", -1));
					}
				}
			}
			out.writeByte(menus.size());
			for (List<String[]> rows : menus) {
				out.writeByte(rows.size());
				for (String[] row : rows) {
					String[] pairs = row[1].isEmpty() ? new String[0] : row[1].split(" ");
					// The count is the number of bytes that follow, two per pair, so "3=1 5=0"
					// writes 4, 3, 1, 5, 0.
					out.writeByte(pairs.length * 2);
					for (String pair : pairs) {
						out.writeByte(Integer.parseInt(pair.split("=")[0]));
						out.writeByte(Integer.parseInt(pair.split("=")[1]));
					}
				}
			}
			out.writeByte(menus.size());
			for (List<String[]> rows : menus) {
				out.writeByte(rows.size());
				for (String[] row : rows) {
					out.writeUTF(row[0]);
				}
			}
			out.writeByte(pages.size());
			for (List<String> page : pages) {
				writeStrings(out, page.toArray(new String[0]));
			}
			out.writeByte(hud.size());
			for (String[] labels : hud) {
				writeStrings(out, labels);
			}
		}
	}

	/**
	 * Writes a one-byte count followed by each string in modified UTF-8.
	 */
	private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		out.writeByte(strings.length);
		for (String string : strings) {
			out.writeUTF(string);
		}
	}
}
