/*
 * Copies every non-META-INF file from the jars inside each .aar into one class folder and writes
 * one R.java per AAR package. main walks the AARs in sorted path order. It hands each jar to
 * unpackJar, and it hands the manifest's package and the R.txt text to writeR. One id counter runs
 * across all AARs: writeR takes nextId and returns the next free value, so no two packages share
 * an id.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (JDK only): puts each AAR's classes.jar and libs/*.jar into the class output folder
 * and writes an R class for each AAR package from its R.txt, with ids in the 0x7e range that the
 * app does not use. Class files older than version 50 stay; newer ones without stack maps (the
 * WeChat SDK's, version 51) are marked version 50 so that the verifier accepts them.
 * Usage: UnpackAars <aar folder> <classes folder> <generated R source folder>
 */
public class UnpackAars {
  private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws IOException {
    Path aarDir = Paths.get(args[0]);
    Path classesDir = Paths.get(args[1]);
    Path rDir = Paths.get(args[2]);
    Files.createDirectories(classesDir);
    Files.createDirectories(rDir);
    // Both output folders are created before this check, so they exist even when there is no AAR
    // folder and nothing gets written.
    if (!Files.isDirectory(aarDir)) {
      return;
    }
    int nextId = 0x7e000001;
    List<Path> aars = new ArrayList<>();
    try (var stream = Files.list(aarDir)) {
      // Sorting by path fixes the AAR order. Which ids each package gets, and which jar's copy of
      // a duplicate file survives, stay the same from build to build.
      stream.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
    }
    for (Path aar : aars) {
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        String packageName = null;
        String rText = null;
        for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
          String name = entry.getName();
          // Only classes.jar and jars under libs/ are unpacked; other AAR content such as res/ is
          // not copied.
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            try (InputStream in = zip.getInputStream(entry)) {
              unpackJar(in, classesDir);
            }
          } else if (name.equals("AndroidManifest.xml")) {
            // The regex reads the first package="…" in the manifest as text; with no match
            // packageName stays null and the AAR gets no R class.
            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) {
              packageName = m.group(1);
            }
          } else if (name.equals("R.txt")) {
            rText = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
          }
        }
        // An AAR with no package or a blank R.txt still has its jars unpacked, but it gets no R
        // class and uses no ids.
        if (packageName != null && rText != null && !rText.isBlank()) {
          nextId = writeR(rDir, packageName, rText, nextId);
        }
      }
    }
  }

  private static void unpackJar(InputStream jar, Path classesDir) throws IOException {
    ZipInputStream in = new ZipInputStream(jar);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
      if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
        continue;
      }
      Path target = classesDir.resolve(entry.getName()).normalize();
      // An entry such as ../x.class normalizes to a path outside classesDir and is dropped, so no
      // jar writes outside the class folder.
      if (!target.startsWith(classesDir)) {
        continue;
      }
      Files.createDirectories(target.getParent());
      byte[] bytes = in.readAllBytes();
      // Bytes 6 and 7 of a class file hold the major version. Setting byte 7 from 51 to 50
      // relabels a Java 7 class as Java 6, and the length guard keeps index 7 in range.
      if (entry.getName().endsWith(".class") && bytes.length > 8 && (bytes[7] & 0xff) == 51) {
        bytes[7] = 50;
      }
      // Files.write creates or truncates the target, so a later jar's file of the same path
      // replaces the earlier one.
      Files.write(target, bytes);
    }
  }

  /** R.txt lines: "int type name value" or "int[] styleable name { a, b }". */
  private static int writeR(Path rDir, String packageName, String rText, int nextId) throws IOException {
    // The TreeMap sorts the nested classes by type name, while each list keeps the R.txt order.
    Map<String, List<String>> types = new TreeMap<>();
    // Keyed by type/name, so a resource listed twice in one R.txt reuses its first id.
    Map<String, Integer> ids = new LinkedHashMap<>();
    for (String line : rText.split("\n")) {
      // The limit of 4 keeps "{ a, b }" with its spaces in parts[3]; blank lines and lines of
      // fewer than four words are skipped.
      String[] parts = line.trim().split(" ", 4);
      if (parts.length < 4) {
        continue;
      }
      String type = parts[1];
      String name = parts[2];
      String field;
      if (parts[0].equals("int[]")) {
        // Only the element count is kept, and each element gets a fresh id. For example, "{
        // 0x7f010001, 0x7f010002 }" with nextId 0x7e000005 becomes { 0x7e000005, 0x7e000006 },
        // leaving nextId at 0x7e000007. "{ }" gives an empty array and uses no id.
        int count = parts[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : parts[3].split(",").length;
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < count; i++) {
          values.append(i == 0 ? "" : ", ").append("0x").append(Integer.toHexString(nextId++));
        }
        field = "public static int[] " + name + " = { " + values + " };";
      } else if (type.equals("styleable")) {
        // Styleable ints are indexes into their array, which keeps its length, so the value is
        // copied unchanged.
        field = "public static int " + name + " = " + parts[3].trim() + ";";
      } else {
        String key = type + "/" + name;
        Integer id = ids.get(key);
        if (id == null) {
          id = nextId++;
          ids.put(key, id);
        }
        // For example, "int string app_name 0x7f0e001b" as the first entry of the first AAR
        // becomes app_name = 0x7e000001.
        field = "public static int " + name + " = 0x" + Integer.toHexString(id) + ";";
      }
      types.computeIfAbsent(type, t -> new ArrayList<>()).add(field);
    }
    StringBuilder source = new StringBuilder("package " + packageName + ";\n\npublic final class R {\n");
    for (Map.Entry<String, List<String>> type : types.entrySet()) {
      source.append("  public static final class ").append(type.getKey()).append(" {\n");
      for (String field : type.getValue()) {
        source.append("    ").append(field).append("\n");
      }
      source.append("  }\n");
    }
    source.append("}\n");
    // Package com.example.lib gives rDir/com/example/lib/R.java.
    Path file = rDir.resolve(packageName.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, source.toString());
    return nextId;
  }
}
