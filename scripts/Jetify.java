/*
 * Rewrites, in place, every .class file under each folder given on the command line whose bytes
 * contain android/support/, so that its type references name the mapped AndroidX or Material
 * classes instead. main walks the folders and hands each matching class to ASM's ClassRemapper.
 * The remapper asks REMAPPER for each internal name, REMAPPER looks it up in MAP, and ClassWriter
 * writes the result back.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Points the class files under the given folders that still name the old support library
 * (android.support.*) at its AndroidX classes, as Gradle's Jetifier does for an app.
 * Only the classes those libraries name are mapped.
 */
public class Jetify {
    /**
     * Prefixes kept in insertion order, and map() takes the first that matches, so specific
     * entries must come before broader ones: android/support/v4/view/ViewPager hits its own entry
     * before android/support/v4/view/.
     */
    static final Map<String, String> MAP = new LinkedHashMap<>();
    static {
        MAP.put("android/support/annotation/", "androidx/annotation/");
        MAP.put("android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout");
        MAP.put("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout");
        MAP.put("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat");
        MAP.put("android/support/v4/view/animation/", "androidx/interpolator/view/animation/");
        MAP.put("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");
        MAP.put("android/support/v4/view/", "androidx/core/view/");
        MAP.put("android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView");
        MAP.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
    }

    static final Remapper REMAPPER = new Remapper() {
        @Override
        public String map(String name) {
            for (Map.Entry<String, String> e : MAP.entrySet()) {
                // Only the prefix is swapped, so android/support/annotation/NonNull becomes
                // androidx/annotation/NonNull.
                if (name.startsWith(e.getKey())) return e.getValue() + name.substring(e.getKey().length());
            }
            return name;
        }
    };

    public static void main(String[] args) throws IOException {
        for (String dir : args) {
            try (Stream<Path> files = Files.walk(Path.of(dir))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    byte[] bytes = Files.readAllBytes(file);
                    // ISO-8859-1 turns each byte into one char, so a plain substring test finds
                    // the name; files without it are left unwritten.
                    if (!new String(bytes, "ISO-8859-1").contains("android/support/")) continue;
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, REMAPPER), 0);
                    Files.write(file, writer.toByteArray());
                }
            }
        }
    }
}
