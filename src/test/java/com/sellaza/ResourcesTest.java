/*
 * Checks that each resource reference in the main sources resolves to the same type and name at
 * runtime. A regex collects every R.type.name written in the Java files under src/main/java, and
 * three xml names are added by hand. Each collected name is then looked up by reflection on the
 * nested R class. Its int id must map back through Resources to the same "type/name".
 */
package com.sellaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyResourceTheCodeNamesResolvesToThatName() throws Exception {
        TreeSet<String> names = new TreeSet<String>();
        // The lookbehind skips matches preceded by a word character or a dot, so android.R.x.y and
        // names merely ending in R are ignored. For example, R.id.latest_wt yields "id/latest_wt".
        Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The stream is cast to Iterable to allow a for-each loop, and try-with-resources
            // closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = ref.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        names.add("xml/info");
        names.add("xml/info_small");
        names.add("xml/info_resize");
        // The walk path is relative to the working directory, so this floor catches a run that
        // found no sources and would otherwise pass with nothing checked.
        assertTrue(names.size() > 150);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String name : names) {
            String[] typeAndName = name.split("/");
            // Nested R classes are named R$type, and getInt(null) reads the static field; a
            // missing field throws and fails the test.
            int id = Class.forName("com.sellaza.R$" + typeAndName[0]).getField(typeAndName[1]).getInt(null);
            assertEquals(name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
