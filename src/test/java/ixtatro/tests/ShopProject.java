/*
 * Builds the workspace fixture the UI tests run against: a Java project named shop is made if
 * absent, every listed file is copied from the test resources to the same project path, the
 * classpath is set to the two source folders, the default JRE and the JUnit and Mockito jars, and
 * the call then blocks until the search index is ready. Files are overwritten rather than deleted,
 * so repeated calls reset content on the same resources; unit wraps one of them as a compilation
 * unit.
 */
package ixtatro.tests;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.TypeNameRequestor;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * The Java project "shop" of src/test/resources/shop in the test workspace: production code under
 * src/main/java, JUnit 4 tests and their hand-written stubs under src/test/java.
 */
public class ShopProject {
	/**
	 * Paths are relative to the project root; each is also read from the resource /shop/ plus the
	 * same path, so a new fixture needs both an entry here and a resource file.
	 */
	private static final String[] FILES = { "src/main/java/shop/PriceService.java",
			"src/main/java/shop/DiscountPriceService.java", "src/main/java/shop/Checkout.java", "src/main/java/shop/Clock.java",
			"src/test/java/shop/FixedPriceService.java", "src/test/java/shop/FixedCurrencyService.java",
			"src/test/java/shop/UnusedPriceService.java", "src/test/java/shop/TimedPriceService.java",
			"src/test/java/shop/CheckoutTest.java", "src/main/java/shop/Notifier.java", "src/main/java/shop/Order.java",
			"src/main/java/shop/Tax.java", "src/test/java/shop/ClosedNotifier.java", "src/test/java/shop/OrderTest.java",
			"src/test/java/shop/stubs/FlatTax.java", "src/test/java/shop/TaxTest.java", "src/test/java/shop/WarmPriceService.java",
			"src/test/java/shop/ServiceTest.java", "src/test/java/shop/AskedPriceService.java", "src/test/java/shop/AskTest.java",
			"src/test/java/shop/SizedPriceService.java", "src/test/java/shop/SizeTest.java",
			"src/test/java/shop/LabelledPriceService.java", "src/test/java/shop/LabelTest.java",
			"src/test/java/shop/DiscountedPriceService.java", "src/test/java/shop/DiscountTest.java",
			"src/test/java/shop/BoundedPriceService.java", "src/test/java/shop/BoundTest.java",
			"src/test/java/shop/NotedPriceService.java", "src/test/java/shop/NoteTest.java",
			"src/test/java/shop/ScaledPriceService.java", "src/test/java/shop/ScaleTest.java",
			"src/main/java/shop/Shipping.java", "src/test/java/shop/FlatShipping.java", "src/test/java/shop/ShippingTest.java",
			"src/test/java/shop/RoundedPriceService.java", "src/test/java/shop/RoundTest.java",
			"src/test/java/shop/RecordingPriceService.java", "src/test/java/shop/RecordTest.java",
			"src/main/java/shop/Basket.java", "src/test/java/shop/FixedBasket.java", "src/test/java/shop/BasketTest.java" };

	/**
	 * Creates the project, or puts its files back as they were. The files stay where they are, so
	 * that the file buffers that the plug-in keeps connected follow them.
	 */
	public static IJavaProject create() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		// Only a new project gets the Java nature; a reused one keeps its description.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
		}
		for (String name : FILES) {
			IFile file = project.getFile(name);
			// Missing folders must exist before the file under them can be created.
			createFolders(file.getParent());
			try (InputStream in = ShopProject.class.getResourceAsStream("/shop/" + name)) {
				if (file.exists()) {
					// Force overwrites even when the workspace is out of sync with the disk, and
					// no local history is kept.
					file.setContents(in, true, false, null);
				} else {
					file.create(in, true, null);
				}
			}
		}
		IJavaProject javaProject = JavaCore.create(project);
		// The raw classpath is set on every call, so a reused project ends in the same state as a
		// new one; output goes to bin.
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFolder("src/main/java").getFullPath()),
				JavaCore.newSourceEntry(project.getFolder("src/test/java").getFullPath()),
				JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()),
				JavaCore.newLibraryEntry(new Path("/usr/share/java/junit4.jar"), null, null),
				JavaCore.newLibraryEntry(new Path("/usr/share/java/mockito-core.jar"), null, null) },
				project.getFolder("bin").getFullPath(), null);
		// Call hierarchies and type hierarchies search the index, so wait until it is ready.
		new SearchEngine().searchAllTypeNames(null, 0, "Checkout".toCharArray(), 0, IJavaSearchConstants.CLASS,
				SearchEngine.createWorkspaceScope(), new TypeNameRequestor() {
				}, IJavaSearchConstants.WAIT_UNTIL_READY_TO_SEARCH, null);
		return javaProject;
	}

	/**
	 * The path is relative to the project root, in the form used by FILES.
	 */
	public static ICompilationUnit unit(IJavaProject javaProject, String path) {
		return JavaCore.createCompilationUnitFrom(javaProject.getProject().getFile(path));
	}

	/**
	 * Recurses up to the first existing container, then creates folders from the top down; a
	 * project or the workspace root ends the recursion.
	 */
	private static void createFolders(IContainer container) throws Exception {
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}
}
