package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The code keeps the numeric ids of the first commit's R classes; res/values/public.xml must give
 * every resource the same id in the built APK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePinsTest {

	private static final Class<?>[] R_CLASSES = { com.melvavan.R.class, com.ixdedor.util.R.class,
			com.melvavan.externals.R.class, com.astuetz.viewpager.extensions.R.class };

	/** R.type.name in the code, android.R excluded. */
	private static final Pattern REF = Pattern.compile("(?<!android\\.)\\bR\\.(\\w+)\\.(\\w+)");

	@Test
	public void everyRFieldNamesItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> wrong = new ArrayList<String>();

		// every resource the code reaches exists under R's id
		for (String ref : codeReferences()) {
			String[] p = ref.split("\\.");
			int id = com.melvavan.R.class.getClassLoader()
					.loadClass("com.melvavan.R$" + p[1]).getField(p[2]).getInt(null);
			if (res.getIdentifier(p[2], p[1], "com.melvavan.android") != id) wrong.add(ref);
		}

		// no R field of any copy names a resource the APK keeps under another id (a style's dots are
		// underscores in R)
		for (Class<?> r : R_CLASSES) {
			for (Class<?> type : r.getClasses()) {
				String t = type.getSimpleName();
				if (t.equals("styleable")) continue;
				for (Field f : type.getFields()) {
					int id = f.getInt(null);
					int byName = res.getIdentifier(f.getName(), t, "com.melvavan.android");
					if (byName == 0) byName = res.getIdentifier(f.getName().replace('_', '.'), t, "com.melvavan.android");
					if (byName != 0 && byName != id) wrong.add(r.getName() + "." + t + "." + f.getName());
				}
			}
		}
		assertEquals("", String.join("\n", wrong));
	}

	/** Every R.type.name written in src/main/java and stubs/java (R.java files themselves aside). */
	private static TreeSet<String> codeReferences() throws IOException {
		TreeSet<String> refs = new TreeSet<String>();
		for (String root : new String[] { "src/main/java", "stubs/java" }) {
			List<Path> files;
			try (Stream<Path> s = Files.walk(Paths.get(root))) {
				files = s.filter(f -> f.toString().endsWith(".java") && !f.endsWith("R.java")).collect(Collectors.toList());
			}
			for (Path f : files) {
				Matcher m = REF.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				while (m.find()) refs.add("R." + m.group(1) + "." + m.group(2));
			}
		}
		assertTrue("no R references found", refs.size() > 400);
		return refs;
	}
}
