/*
 * Classifies files by path. A test path must end in ".java" and contain "test", "tests" or
 * "testing" directly followed by the separator, anywhere in its lower-cased absolute form. A
 * production path is one ending in ".java" that holds none of these. So src/test/Foo.java is test,
 * src/main/Foo.java is production, and lib/a.jar is neither.
 */
package ixtatro.entity;

import java.io.File;

import org.eclipse.core.runtime.IPath;

public class FileUtility {
	public static String[] testKeywords = { "test", "tests", "testing" };

	public static boolean isTest(File file) {
		for (String keyword : testKeywords) {
			// This is a substring check, so a folder named "contest" also matches, as does any
			// matching folder above the project.
			if (file.getAbsolutePath().toLowerCase().contains(new StringBuilder(keyword).append(File.separatorChar).toString())) {
				if (file.getAbsolutePath().endsWith(".java"))
					return true;
			}
		}
		return false;
	}

	public static boolean isTest(IPath path) {
		return isTest(path.toFile());
	}

	public static boolean isProduction(File file) {
		for (String keyword : testKeywords) {
			if (file.getAbsolutePath().toLowerCase().contains(new StringBuilder(keyword).append(File.separatorChar).toString()))
				return false;
		}
		return file.getAbsolutePath().endsWith(".java");
	}

	public static boolean isProduction(IPath path) {
		return isProduction(path.toFile());
	}
}
