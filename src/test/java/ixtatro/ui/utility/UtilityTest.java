/*
 * Checks three helpers against the shop project: TimeLimitedCodeBlock's timeout and error passing,
 * CompilationUnitParser's lookup of a method by binding key, and ASTNodeUtility's search for an
 * enclosing node.
 */
package ixtatro.ui.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ixtatro.tests.ShopProject;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.UndoEdit;
import org.junit.Test;

/**
 * The rules of the ui.utility classes that detection and preview rest on.
 */
public class UtilityTest {

	@Test
	public void aTaskPastItsLimitTimesOutAndATaskErrorIsThrownAgain() throws Exception {
		try {
			// A task that sleeps 5 seconds under a 100 ms limit must raise TimeoutException.
			TimeLimitedCodeBlock.runWithTimeout(() -> sleep(5000), 100, TimeUnit.MILLISECONDS);
			fail("no timeout");
		} catch (TimeoutException expected) {
		}
		try {
			// The task's own runtime exception must come out as itself, not wrapped, with its
			// message kept.
			TimeLimitedCodeBlock.runWithTimeout(() -> {
				throw new IllegalStateException("task failed");
			}, 5, TimeUnit.SECONDS);
			fail("no exception");
		} catch (IllegalStateException expected) {
			assertEquals("task failed", expected.getMessage());
		}
	}

	@Test
	public void locateSeesTheEditedBufferAndGivesNullForAnAbsentKey() throws Exception {
		ICompilationUnit unit = ShopProject.unit(ShopProject.create(), "src/main/java/shop/PriceService.java");
		String key = ((TypeDeclaration) CompilationUnitParser.parse(unit).types().get(0)).getMethods()[0]
				.resolveBinding().getKey();
		// One more line before the method moves it, as the preprocess step's edit does.
		UndoEdit undo = unit.applyTextEdit(new InsertEdit(unit.getSource().indexOf("\tpublic int price"), "\n"), null);
		// The key is taken before the edit, and the result is compared with the shifted offset, so
		// locate must parse the current buffer; the undo in finally restores the buffer even when
		// the assertion fails.
		try {
			assertEquals(unit.getSource().indexOf("public int price"),
					CompilationUnitParser.locate(unit, key).getStartPosition());
		} finally {
			unit.applyTextEdit(undo, null);
		}
		// A key that matches no method gives null rather than an exception.
		assertNull(CompilationUnitParser.locate(unit, key + "absent"));
	}

	@Test
	public void getParentNodeStartsAtTheNodeAndGivesNullWhenNoneEncloses() throws Exception {
		CompilationUnit tree = CompilationUnitParser
				.parse(ShopProject.unit(ShopProject.create(), "src/main/java/shop/PriceService.java"));
		MethodDeclaration method = ((TypeDeclaration) tree.types().get(0)).getMethods()[0];
		// The search includes the node itself, so a method is its own enclosing method
		// declaration.
		assertSame(method, ASTNodeUtility.getParentNode(method, ASTNode.METHOD_DECLARATION));
		assertSame(tree.types().get(0), ASTNodeUtility.getParentNode(method.getBody(), ASTNode.TYPE_DECLARATION));
		// PriceService is a named class, so no anonymous class declaration encloses the method.
		assertNull(ASTNodeUtility.getParentNode(method, ASTNode.ANONYMOUS_CLASS_DECLARATION));
	}

	/**
	 * If the sleep is interrupted, the interrupt flag is set again instead of being dropped.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
