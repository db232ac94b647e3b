package ixtatro.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

/**
 * The path rules that tell the test code, where stubs are looked for, from the production code
 * that they must extend.
 */
public class FileUtilityTest {

	@Test
	public void aJavaFileUnderATestFolderIsTestCodeAndAnyOtherIsProduction() {
		assertTrue(FileUtility.isTest(new Path("/shop/src/test/java/shop/FixedPriceService.java")));
		assertTrue(FileUtility.isTest(new Path("/shop/tests/shop/FixedPriceService.java")));
		assertFalse(FileUtility.isProduction(new Path("/shop/src/test/java/shop/FixedPriceService.java")));
		assertTrue(FileUtility.isProduction(new Path("/shop/src/main/java/shop/PriceService.java")));
		assertFalse(FileUtility.isTest(new Path("/shop/src/main/java/shop/PriceService.java")));
	}

	@Test
	public void aFileThatIsNotJavaSourceIsNeither() {
		assertFalse(FileUtility.isTest(new Path("/shop/src/test/resources/data.txt")));
		assertFalse(FileUtility.isProduction(new Path("/usr/lib/jvm/java-17/lib/jrt-fs.jar")));
	}
}
