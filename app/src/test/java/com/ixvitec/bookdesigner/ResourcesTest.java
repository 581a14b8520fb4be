package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The texts and images that the screens look up by name (J01-J31, P1): the names come from the
 * java files as the build compiles them (001_com and the plugin modules of plugins/pom.xml, less
 * their exclude-lists), read at test time. A name is taken where it is written as a literal, or
 * built from literals (concatenation, ternaries, constants and variables assigned literals).
 */
class ResourcesTest {

	/** The checkout: the parent of this module's folder. */
	private static final Path ROOT = Paths.get(System.getProperty("basedir", "../../app")).toAbsolutePath().getParent();

	/** The program's other language (Resource_fr_CA): localized images also come as name_fr. */
	private static final String OTHER_LANGUAGE = "fr";

	/** One java file as built: its class, its text without comments, the loader of its bundles. */
	private record Source(String name, String fqn, String text, ClassLoader loader) {
		String pkg() {
			return fqn.contains(".") ? fqn.substring(0, fqn.lastIndexOf('.')) : "";
		}
	}

	/** A bundle base name as one class loader reads it. */
	private record Bundle(String base, ClassLoader loader) {
	}

	private static final Map<String, Source> SOURCES = new TreeMap<>();

	@Test
	void everyBundleKeyTheCodeUsesIsThere() throws Exception {
		// bundle -> key -> files that use it
		Map<Bundle, Map<String, Set<String>>> used = new HashMap<>();
		Set<String> notResolved = new TreeSet<>();
		for (Source src : sources()) {
			Matcher m = Pattern.compile("\\.\\s*getString\\s*\\(").matcher(src.text);
			while (m.find()) {
				String base = receiverBundle(src, src.text.substring(0, m.start()).stripTrailing());
				if (base != null)
					use(used, new Bundle(base, src.loader), src, args(src.text, m.end() - 1), notResolved);
			}
			m = Pattern.compile("getResourceString\\s*\\(").matcher(src.text);
			while (m.find()) {
				// (class, "bundle", key) reads the class's package; (class, "package", "bundle", key)
				List<String> a = split(args(src.text, m.end() - 1));
				String bundle = a.size() < 3 ? null : literal(a.get(a.size() - 2));
				String pkg = a.size() == 4 ? literal(a.get(1)) : src.pkg();
				if (bundle != null && pkg != null)
					use(used, new Bundle(pkg + "." + bundle, src.loader), src, a.get(a.size() - 1), notResolved);
			}
		}
		assertFalse(used.isEmpty(), "no bundle key found in the sources under " + ROOT);

		Set<String> missing = new TreeSet<>();
		int keys = 0;
		for (Map.Entry<Bundle, Map<String, Set<String>>> e : used.entrySet()) {
			String base = e.getKey().base;
			ResourceBundle bundle;
			try {
				bundle = ResourceBundle.getBundle(base, Locale.ROOT, e.getKey().loader);
			} catch (MissingResourceException x) {
				missing.add("bundle " + base + " (" + e.getValue().values().iterator().next() + ")");
				continue;
			}
			for (Map.Entry<String, Set<String>> k : e.getValue().entrySet()) {
				keys++;
				if (!bundle.containsKey(k.getKey()))
					missing.add(base + ": " + k.getKey() + " " + k.getValue());
			}
		}
		System.out.println("bundle keys checked: " + keys + " in " + used.size() + " bundles; keys not built from literals: " + notResolved);
		assertTrue(missing.isEmpty(), missing.size() + " missing:\n" + String.join("\n", missing));
	}

	@Test
	void everyImageTheCodeLoadsIsInResourcesJar() throws Exception {
		Map<String, Set<String>> names = new TreeMap<>();
		Set<String> notResolved = new TreeSet<>();
		for (Source src : sources()) {
			Matcher m = Pattern.compile("(?:getImageResource|getBufferedImageResource|Application\\s*\\.\\s*getResource)\\s*\\(").matcher(src.text);
			while (m.find()) {
				List<String> a = split(args(src.text, m.end() - 1));
				if (a.get(0).matches("[\\w.<>?\\[\\]]+\\s+\\w+"))
					continue; // the loaders' own declarations
				Set<String> files = values(src, a.get(0), 0);
				if (files.isEmpty()) {
					notResolved.add(src.name + ": " + a.get(0));
					continue;
				}
				String ext = a.size() > 1 ? literal(a.get(1)) : null;
				boolean localized = a.size() > 2 && a.get(2).equals("true");
				for (String f : files) {
					names.computeIfAbsent(ext == null ? f : f + "." + ext, n -> new TreeSet<>()).add(src.name);
					if (localized)
						names.computeIfAbsent(f + "_" + OTHER_LANGUAGE + "." + ext, n -> new TreeSet<>()).add(src.name);
				}
			}
		}
		assertFalse(names.isEmpty(), "no image name found in the sources under " + ROOT);

		Set<String> missing = new TreeSet<>();
		try (JarFile jar = new JarFile(ROOT.resolve("target/app/resources.jar").toFile())) {
			// The cover list names the cover images that TwoPageView and the preview load.
			ZipEntry list = jar.getEntry("coverlist.xml");
			if (list != null) {
				String xml = new String(jar.getInputStream(list).readAllBytes(), StandardCharsets.UTF_8);
				Matcher m = Pattern.compile("<FilenameUI>\\s*([^<\\s]+)\\s*</FilenameUI>").matcher(xml);
				while (m.find())
					names.computeIfAbsent(m.group(1) + ".png", n -> new TreeSet<>()).add("coverlist.xml");
			}
			for (Map.Entry<String, Set<String>> e : names.entrySet()) {
				ZipEntry entry = jar.getEntry(e.getKey());
				if (entry == null) {
					missing.add(e.getKey() + " " + e.getValue());
				} else if (e.getKey().matches(".*\\.(png|jpg|gif)")) {
					try (InputStream in = jar.getInputStream(entry)) {
						if (ImageIO.read(in) == null)
							missing.add(e.getKey() + " is no image " + e.getValue());
					}
				}
			}
		}
		System.out.println("images checked: " + names.size() + "; names not built from literals: " + notResolved);
		assertTrue(missing.isEmpty(), missing.size() + " missing from resources.jar:\n" + String.join("\n", missing));
	}

	private static void use(Map<Bundle, Map<String, Set<String>>> used, Bundle bundle, Source src, String keyExpr, Set<String> notResolved) {
		Set<String> keys = values(src, keyExpr, 0);
		if (keys.isEmpty())
			notResolved.add(src.name + ": " + keyExpr.strip());
		for (String k : keys)
			used.computeIfAbsent(bundle, b -> new TreeMap<>()).computeIfAbsent(k, b -> new TreeSet<>()).add(src.name);
	}

	// ---------------------------------------------------------------------------------------
	// The java files as built

	private static synchronized Iterable<Source> sources() throws IOException {
		if (SOURCES.isEmpty()) {
			List<String> modules = new ArrayList<>(List.of("001_com"));
			Matcher m = Pattern.compile("<module>\\.\\./([^<]+)</module>").matcher(Files.readString(ROOT.resolve("plugins/pom.xml")));
			while (m.find())
				modules.add(m.group(1));
			for (String module : modules)
				addModule(ROOT.resolve(module));
		}
		return SOURCES.values();
	}

	private static void addModule(Path dir) throws IOException {
		String pom = Files.readString(dir.resolve("pom.xml"));
		List<Path> roots = new ArrayList<>(List.of(dir.resolve("src/main/java")));
		for (String s : tags(pom, "source"))
			roots.add(dir.resolve(s).normalize());
		List<String> excludes = tags(pom, "exclude");
		List<String> pkg = tags(pom, "plugin.pkg");
		// A plugin's bundles are read by a class loader of its own, as the program loads its jar:
		// here from the module's build output, the jar's content (the program moves the stock jars
		// out of the application folder when it starts).
		ClassLoader loader = pkg.isEmpty() ? ResourcesTest.class.getClassLoader()
				: new URLClassLoader(new URL[] { dir.resolve("target/classes").toFile().toURI().toURL() }, ResourcesTest.class.getClassLoader());
		for (Path root : roots) {
			try (Stream<Path> files = Files.walk(root)) {
				for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
					String rel = root.relativize(f).toString().replace('\\', '/');
					if (!pkg.isEmpty() && !rel.startsWith(pkg.get(0) + "/"))
						continue;
					if (excludes.stream().anyMatch(x -> x.endsWith("/**") ? rel.startsWith(x.substring(0, x.length() - 2)) : rel.equals(x)))
						continue;
					String fqn = rel.substring(0, rel.length() - ".java".length()).replace('/', '.');
					SOURCES.put(fqn, new Source(f.getFileName().toString(), fqn, code(Files.readString(f, StandardCharsets.UTF_8)), loader));
				}
			}
		}
	}

	/** The text without its comments (string and char literals kept). */
	private static String code(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				int end = Math.min(endOfLiteral(text, i), text.length() - 1);
				out.append(text, i, end + 1);
				i = end;
			} else if (text.startsWith("//", i)) {
				i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i) - 1;
			} else if (text.startsWith("/*", i)) {
				i = text.indexOf("*/", i + 2) < 0 ? text.length() : text.indexOf("*/", i + 2) + 1;
				out.append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static List<String> tags(String xml, String tag) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + ">\\s*([^<]+?)\\s*</" + Pattern.quote(tag) + ">").matcher(xml);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	// ---------------------------------------------------------------------------------------
	// Names built from literals

	/** The bundle base name that the expression ending the text (before ".getString(") stands for. */
	private static String receiverBundle(Source src, String before) {
		if (before.endsWith(")")) {
			int open = matchingOpen(before, before.length() - 1);
			if (open < 0 || !before.substring(0, open).stripTrailing().endsWith("getBundle"))
				return null;
			return baseName(src, split(before.substring(open + 1, before.length() - 1)).get(0));
		}
		Matcher m = Pattern.compile("([A-Za-z_][\\w.]*)$").matcher(before);
		return m.find() ? bundleField(src, m.group(1).replaceFirst("^this\\.", ""), 0) : null;
	}

	/** The base name of a bundle held in a field or variable: NAME = ResourceBundle.getBundle(...). */
	private static String bundleField(Source src, String chain, int depth) {
		int dot = chain.lastIndexOf('.');
		if (dot >= 0) {
			Source holder = type(src, chain.substring(0, dot));
			return holder == null || depth > 3 ? null : bundleField(holder, chain.substring(dot + 1), depth + 1);
		}
		Matcher m = Pattern.compile("\\b" + Pattern.quote(chain) + "\\s*=\\s*(?:ResourceBundle\\s*\\.\\s*)?getBundle\\s*\\(").matcher(src.text);
		return m.find() ? baseName(src, split(args(src.text, m.end() - 1)).get(0)) : null;
	}

	private static String baseName(Source src, String arg) {
		Matcher m = Pattern.compile("(\\w+)\\s*\\.\\s*class\\s*\\.\\s*get(?:Canonical)?Name\\s*\\(\\s*\\)").matcher(arg);
		if (m.matches()) {
			Source type = type(src, m.group(1));
			return type == null ? null : type.fqn;
		}
		String s = literal(arg);
		return s == null ? null : s.replace('/', '.');
	}

	/** A class named in a source: imported, or in the same package, or named in full. */
	private static Source type(Source src, String name) {
		Matcher m = Pattern.compile("import\\s+([\\w.]+\\." + Pattern.quote(name) + ")\\s*;").matcher(src.text);
		if (m.find())
			return SOURCES.get(m.group(1));
		Source s = SOURCES.get(src.pkg() + "." + name);
		return s != null ? s : SOURCES.get(name);
	}

	/**
	 * The strings an expression can take when it is built from literals: "a", c ? x : y, x + y,
	 * (x), a constant Type.NAME or a variable of the same file assigned such expressions.
	 * Anything else gives no value.
	 */
	private static Set<String> values(Source src, String expr, int depth) {
		Set<String> out = new LinkedHashSet<>();
		expr = expr.strip();
		if (depth > 6 || expr.isEmpty())
			return out;
		int q = topLevel(expr, '?', 0);
		if (q >= 0) {
			int c = q + 1;
			for (int nested = 0; ; c++) {
				c = topLevelAny(expr, "?:", c);
				if (c < 0)
					return out;
				if (expr.charAt(c) == '?')
					nested++;
				else if (nested-- == 0)
					break;
			}
			out.addAll(values(src, expr.substring(q + 1, c), depth + 1));
			out.addAll(values(src, expr.substring(c + 1), depth + 1));
			return out;
		}
		List<String> parts = splitOn(expr, '+');
		if (parts.size() > 1) {
			out.add("");
			for (String part : parts) {
				Set<String> next = new LinkedHashSet<>();
				for (String v : values(src, part, depth + 1))
					for (String prefix : out)
						next.add(prefix + v);
				out = next;
			}
			return out;
		}
		if (expr.startsWith("(") && matchingClose(expr, 0) == expr.length() - 1)
			return values(src, expr.substring(1, expr.length() - 1), depth + 1);
		String s = literal(expr);
		if (s != null) {
			out.add(s);
			return out;
		}
		if (!expr.matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*"))
			return out;
		int dot = expr.lastIndexOf('.');
		if (dot >= 0) {
			Source holder = type(src, expr.substring(0, dot));
			return holder == null ? out : values(holder, expr.substring(dot + 1), depth + 1);
		}
		Matcher m = Pattern.compile("\\b" + Pattern.quote(expr) + "\\s*=(?!=)").matcher(src.text);
		while (m.find()) {
			int end = topLevelAny(src.text, ";", m.end());
			if (end > 0)
				out.addAll(values(src, src.text.substring(m.end(), end), depth + 1));
		}
		return out;
	}

	private static String literal(String expr) {
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(expr.strip());
		return m.matches() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	// ---------------------------------------------------------------------------------------
	// Java text: brackets and separators outside string and char literals

	/** The text inside the parentheses that open at index open. */
	private static String args(String text, int open) {
		int close = matchingClose(text, open);
		return close < 0 ? "" : text.substring(open + 1, close);
	}

	private static List<String> split(String args) {
		return splitOn(args, ',');
	}

	private static List<String> splitOn(String text, char sep) {
		List<String> parts = new ArrayList<>();
		int from = 0;
		for (int i = topLevel(text, sep, 0); i >= 0; i = topLevel(text, sep, from)) {
			parts.add(text.substring(from, i).strip());
			from = i + 1;
		}
		parts.add(text.substring(from).strip());
		return parts;
	}

	private static int topLevel(String text, char c, int from) {
		return topLevelAny(text, String.valueOf(c), from);
	}

	/** The first index from "from" of one of the chars, outside literals and nested brackets. */
	private static int topLevelAny(String text, String chars, int from) {
		int level = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				i = endOfLiteral(text, i);
			} else if (level == 0 && chars.indexOf(c) >= 0) {
				return i;
			} else if (c == '(' || c == '[' || c == '{') {
				level++;
			} else if (c == ')' || c == ']' || c == '}') {
				if (--level < 0)
					return -1;
			}
		}
		return -1;
	}

	private static int endOfLiteral(String text, int start) {
		char quote = text.charAt(start);
		int i = start + 1;
		while (i < text.length() && text.charAt(i) != quote)
			i += text.charAt(i) == '\\' ? 2 : 1;
		return i;
	}

	private static int matchingClose(String text, int open) {
		return topLevel(text, ')', open + 1);
	}

	/** The "(" that the ")" at index close ends (string literals in between are skipped). */
	private static int matchingOpen(String text, int close) {
		int level = 0;
		for (int i = close; i >= 0; i--) {
			char c = text.charAt(i);
			if (c == '"') {
				i = text.lastIndexOf('"', i - 1);
				while (i > 0 && text.charAt(i - 1) == '\\')
					i = text.lastIndexOf('"', i - 2);
				if (i < 0)
					return -1;
			} else if (c == ')') {
				level++;
			} else if (c == '(' && --level == 0) {
				return i;
			}
		}
		return -1;
	}
}
