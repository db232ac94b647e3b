/*
 * Runs the fixed-return command on a newly created shop project and checks, through the dialogs it
 * opens, what the wizard lists, what the preview and compare dialog show, how sources are
 * rewritten, and what logs are written. Each test first registers its dialog steps with
 * Ui.whenOpen and then calls Ui.runCommand, because the steps fire from timers inside the dialog's
 * own event loop. The steps fill local lists that the test checks after the command returns. The
 * helpers rowsFor, preview and refactor all keep that order, and refactor also pumps events until
 * the rewrite shows in the workspace. Anything a step throws goes to the shared Ui.errors list,
 * which the @Before method empties and the @After method requires to stay empty.
 */
package ixtatro.ui.handler.fixedreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ixtatro.tests.ShopProject;
import ixtatro.tests.Ui;

import org.eclipse.compare.internal.CompareDialog;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command as a user runs it on the "shop" project: the wizard's list of stubs, the preview,
 * the compare dialog, the rewrite and the refactoring log.
 */
@SuppressWarnings("restriction")
public class FixedReturnWizardTest {
	/**
	 * Workspace path prefix of the shop project's test sources, as both the wizard's rows and the
	 * CSV print it; the trailing slash lets a file name be appended directly.
	 */
	private static final String TEST_CODE = "/shop/src/test/java/shop/";
	/**
	 * Set anew by createProject before each test, so each test works on its own copy of the shop
	 * sources.
	 */
	private IJavaProject project;

	@Before
	public void createProject() throws Exception {
		project = ShopProject.create();
		Ui.errors.clear();
	}

	/**
	 * A step that throws inside a dialog cannot fail the test directly, because whenOpen catches
	 * the throw in the event loop; the throw fails the test here instead.
	 */
	@After
	public void noErrorInADialog() {
		assertEquals(Collections.emptyList(), Ui.errors);
	}

	/**
	 * Fires SWT.Show on the explorer's context menu so that listeners which fill the menu on show
	 * add their items before getItems reads them.
	 */
	@Test
	public void theCommandIsInThePackageExplorerMenuOfAJavaProject() throws Exception {
		IPackagesViewPart explorer = (IPackagesViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(JavaUI.ID_PACKAGES);
		explorer.selectAndReveal(project);
		Menu menu = explorer.getTreeViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			items.add(item.getText());
		}
		assertTrue(items.toString(), items.contains("Refactor Fixed Return Test Doubles..."));
	}

	/**
	 * The wizard lists only qualified stubs; the CSV also records the rejected ones, each with its
	 * reason as the last column.
	 */
	@Test
	public void listsTheQualifiedStubsOfTheTestCodeAndLogsEachClassChecked() throws Exception {
		// The CSV is read from the working directory and deleted first, so the checks below only
		// find rows that this run wrote.
		File csv = new File("QualificationInformation.csv");
		csv.delete();
		// Rows are a file path and a class name, in sorted order; the anonymous subclass in
		// CheckoutTest shows the prefix Anonymous Class$, its file and the number 481 instead of a
		// class name.
		assertEquals(Arrays.asList(TEST_CODE + "AskedPriceService.java,AskedPriceService.class",
				TEST_CODE + "BoundedPriceService.java,BoundedPriceService.class",
				TEST_CODE + "ClosedNotifier.java,ClosedNotifier.class",
				TEST_CODE + "DiscountedPriceService.java,DiscountedPriceService.class",
				TEST_CODE + "FixedBasket.java,FixedBasket.class",
				TEST_CODE + "FixedCurrencyService.java,FixedCurrencyService.class",
				TEST_CODE + "FixedPriceService.java,FixedPriceService.class",
				TEST_CODE + "FlatShipping.java,FlatShipping.class",
				TEST_CODE + "LabelledPriceService.java,LabelledPriceService.class",
				TEST_CODE + "NotedPriceService.java,NotedPriceService.class",
				TEST_CODE + "RecordingPriceService.java,RecordingPriceService.class",
				TEST_CODE + "RoundedPriceService.java,RoundedPriceService.class",
				TEST_CODE + "ScaledPriceService.java,ScaledPriceService.class",
				TEST_CODE + "SizedPriceService.java,SizedPriceService.class",
				"Anonymous Class$" + TEST_CODE + "CheckoutTest.java,481"), rowsFor(project));
		String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		// The CSV columns checked here are verdict, file, class and reason.
		assertTrue(rows, rows.contains("Qualified," + TEST_CODE + "FixedPriceService.java,FixedPriceService,Fixed Behavior Refactor"));
		assertTrue(rows, rows.contains("Unqualified," + TEST_CODE + "UnusedPriceService.java,UnusedPriceService,Test class never been created"));
		assertTrue(rows, rows.contains("Unqualified," + TEST_CODE + "TimedPriceService.java,TimedPriceService,Test class inherit multiple classes"));
		// A stub in another package whose constructor calls a protected method of its parent, and
		// one whose empty new method is called by a test.
		assertTrue(rows, rows.contains("Unqualified," + TEST_CODE + "stubs/FlatTax.java,FlatTax,Test class overrides protected methods"));
		assertTrue(rows, rows.contains("Unqualified," + TEST_CODE + "WarmPriceService.java,WarmPriceService,Test class contains new public functional methods"));
		// A production subclass is checked but not listed.
		assertTrue(rows, rows.contains(",/shop/src/main/java/shop/DiscountPriceService.java,DiscountPriceService,"));
	}

	/**
	 * Each call opens the wizard on a different selection. A package together with a file inside
	 * it must still give 15 rows, the 14 named stubs and the anonymous one, so an overlapping
	 * selection lists no stub twice.
	 */
	@Test
	public void aPackageOrAFileNarrowsTheList() throws Exception {
		// A file as the Project Explorer selects it: a resource.
		IFile file = project.getProject().getFile("src/test/java/shop/FixedCurrencyService.java");
		// A plain resource is accepted as well as a Java element, and the file's one stub is the
		// only row.
		assertEquals(Arrays.asList(TEST_CODE + "FixedCurrencyService.java,FixedCurrencyService.class"), rowsFor(file));
		// The production package yields no row, even though DiscountPriceService there is a
		// subclass of PriceService.
		assertEquals(Collections.emptyList(), rowsFor(project.findPackageFragment(new Path("/shop/src/main/java/shop"))));
		// A class, as the Package Explorer shows it inside its file: the stub with its subclasses.
		assertEquals(Arrays.asList(TEST_CODE + "FixedPriceService.java,FixedPriceService.class",
				"Anonymous Class$" + TEST_CODE + "CheckoutTest.java,481"), rowsFor(project.findType("shop.FixedPriceService")));
		// A package and a file in it: each stub once.
		assertEquals(15, rowsFor(project.findPackageFragment(new Path(TEST_CODE)), project.findElement(new Path("shop/FixedPriceService.java"))).size());
	}

	@Test
	public void previewListsTheFilesThatTheRefactoringChanges() throws Exception {
		List<String> files = new ArrayList<>();
		// On the preview page the table rows are the paths of the files the refactoring would
		// change: the stub itself and CheckoutTest, which constructs it.
		preview("FixedPriceService.class", (dialog, table) -> files.addAll(Ui.rows(table)));
		Collections.sort(files);
		assertEquals(Arrays.asList(TEST_CODE + "CheckoutTest.java", TEST_CODE + "FixedPriceService.java"), files);
		// Previewing alone must leave the test source unchanged.
		assertTrue(source("CheckoutTest.java").contains("new Checkout(new FixedPriceService());"));
	}

	@Test
	public void compareShowsTheOriginalBesideTheRefactoredText() throws Exception {
		List<String> sides = new ArrayList<>();
		// The compare step is registered before Preview is pressed, because that press opens the
		// compare dialog and the nested step then runs in that dialog's loop.
		preview("FixedPriceService.class", (dialog, table) -> {
			Ui.click(table, "CheckoutTest.java");
			Ui.whenOpen(CompareDialog.class, compare -> {
				// Each StyledText is one side of the comparison; the test does not rely on which
				// side is which, only that one side holds the old constructor call and one holds
				// the new call.
				for (StyledText text : Ui.find(compare.getShell(), StyledText.class)) {
					sides.add(text.getText());
				}
			});
			Ui.press(dialog, "Preview");
		});
		assertTrue(sides.toString(), sides.stream().anyMatch(side -> side.contains("new Checkout(new FixedPriceService());")));
		assertTrue(sides.toString(), sides.stream().anyMatch(side -> side.contains("new Checkout(FixedPriceService.mockPriceService1());")));
	}

	@Test
	public void startRefactorRewritesTheStubsAsMockitoObjects() throws Exception {
		// Two refactorings run in a row, so the second one must work on the CheckoutTest already
		// rewritten by the first.
		refactor("FixedCurrencyService");
		refactor("FixedPriceService");
		String test = source("CheckoutTest.java");
		// The list declared with the stub's element type now takes the parent type PriceService.
		assertTrue(test, test.contains("List<PriceService> services = new ArrayList<>();"));
		assertTrue(test, test.contains("services.add(FixedCurrencyService.mockPriceService1());"));
		assertTrue(test, test.contains("new Checkout(FixedPriceService.mockPriceService1());"));
		// The anonymous subclass of the stub returns what it returned.
		assertTrue(test, test.contains("doReturn(1).when(mockInstance).price(any());"));
		// No constructor call of the stub is left, including the anonymous subclass that returned
		// 1.
		assertFalse(test, test.contains("new FixedPriceService"));
		String stub = source("FixedPriceService.java");
		assertTrue(stub, stub.contains("doReturn(5).when(mockInstance).price(any());"));
		// The stub class no longer extends its parent; refactor already waited for its body to be
		// emptied.
		assertFalse(stub, stub.contains("extends PriceService"));
	}

	@Test
	public void aStubReadThroughItsVariableIsInlinedAndOnlyStartRefactorRemovesIt() throws Exception {
		// The preview lists AskTest and the stub but leaves the stub file in place; only Start
		// Refactor deletes it.
		IFile stub = project.getProject().getFile("src/test/java/shop/AskedPriceService.java");
		List<String> files = new ArrayList<>();
		preview("AskedPriceService.class", (dialog, table) -> files.addAll(Ui.rows(table)));
		Collections.sort(files);
		assertEquals(Arrays.asList(TEST_CODE + "AskTest.java", TEST_CODE + "AskedPriceService.java"), files);
		assertTrue(stub.exists());
		refactor("AskedPriceService");
		assertFalse(stub.exists());
		String test = source("AskTest.java");
		// The test reads the stub's public field asked, so that field becomes the element
		// serviceAsked[0], which the inlined spy's answer can set.
		assertTrue(test, test.contains("PriceService service = spy(PriceService.class);"));
		assertTrue(test, test.contains("assertTrue(\"the price was asked\", serviceAsked[0]);"));
	}

	@Test
	public void aStubLocalNamedLikeAVariableOfTheTestIsRenamedInEachUse() throws Exception {
		// Every use of the stub's local must carry the new name sizeMockVariable: its declaration
		// and all four reads in the return.
		refactor("SizedPriceService");
		String test = source("SizeTest.java");
		assertTrue(test, test.contains("int sizeMockVariable = item.toCharArray().length;"));
		assertTrue(test, test.contains("return sizeMockVariable > 3 ? 1 + sizeMockVariable + sizeMockVariable : -sizeMockVariable;"));
	}

	@Test
	public void aStubInAFieldOfTheTestIsSetUpInTheTestsOwnBeforeMethod() throws Exception {
		// The field keeps its name and becomes a spy of the parent. The stubbing goes at the end
		// of the existing setUp, after checkout is built. An equal indexOf and lastIndexOf for
		// @Before proves that no second @Before method was added.
		refactor("LabelledPriceService");
		String test = source("LabelTest.java");
		assertTrue(test, test.contains("private PriceService service = spy(PriceService.class);"));
		assertTrue(test, test.contains("checkout = new Checkout(service);\n\t\tdoReturn(2).when(service).price(any());\n\t}"));
		assertEquals(test, test.indexOf("@Before\n"), test.lastIndexOf("@Before\n"));
	}

	@Test
	public void aFieldReadUnderAMinusStaysAPlainVariable() throws Exception {
		// DiscountTest reads the field discount, so it becomes the local serviceDiscount; the
		// unary minus stays, and -2 + 5 still gives 3.
		refactor("DiscountedPriceService");
		String test = source("DiscountTest.java");
		assertTrue(test, test.contains("long serviceDiscount = 2;"));
		assertTrue(test, test.contains("return (int) (-serviceDiscount + 5);"));
	}

	@Test
	public void aPrivateMethodTakesEachFieldOfOneDeclarationAsItsOwnParameter() throws Exception {
		// low and high share one declaration, yet each becomes its own parameter of the now static
		// bound.
		refactor("BoundedPriceService");
		String stub = source("BoundedPriceService.java");
		assertTrue(stub, stub.contains("private static int bound(int price, int high, int low) {"));
		assertTrue(stub, stub.contains("return price > high ? high : Math.max(price, low);"));
	}

	@Test
	public void privateMethodsThatCallEachOtherInACycleEachTakeAllTheirFields() throws Exception {
		// limit, up and round call one another, so each call in the cycle passes cap, floor and
		// step after price.
		refactor("RoundedPriceService");
		String stub = source("RoundedPriceService.java");
		assertTrue(stub, stub.contains("return price > cap ? limit(price, cap, floor, step) : up(price, cap, floor, step);"));
		assertTrue(stub, stub.contains("return limit(price + step, cap, floor, step);"));
		assertTrue(stub, stub.contains("return price > cap ? limit(price - step, cap, floor, step)"));
		assertTrue(stub, stub.contains(": price < floor ? round(floor, cap, floor, step) : price;"));
	}

	@Test
	public void aListPassedToAHelperThatTakesAListStaysAList() throws Exception {
		// The stub's list goes to askedAgain, whose parameter is a List, so serviceAsked stays a
		// list and the stub's add writes to it.
		refactor("RecordingPriceService");
		String test = source("RecordTest.java");
		assertTrue(test, test.contains("serviceAsked.add(item);"));
		assertTrue(test, test.contains("askedAgain(serviceAsked, checkout)"));
	}

	@Test
	public void aWildcardBoundedByATypeVariableTakesTheTypeArgument() throws Exception {
		// BasketTest uses FixedBasket<String>, so T in the local's wildcard bound becomes String.
		refactor("FixedBasket");
		String stub = source("FixedBasket.java");
		assertTrue(stub, stub.contains("List<? extends String> weighed = Collections.emptyList();"));
	}

	@Test
	public void aStubCreatedInALoopAfterAnIfIsInlinedInTheLoop() throws Exception {
		// The stub is created inside a for loop that follows an if, so both the tracking variable
		// and the doReturn line must land inside the loop body, three tabs deep.
		refactor("NotedPriceService");
		String test = source("NoteTest.java");
		assertTrue(test, test.contains("for (String item : items) {\n\t\t\t// Create variables for tracking behaviors of mock object\n\t\t\tString serviceNote = \"noted\";"));
		assertTrue(test, test.contains("\t\t\tdoReturn(3).when(service).price(any());\n\t\t\tassertEquals(\"noted\", serviceNote);"));
	}

	@Test
	public void aConstructorLocalFromAParameterTakesTheArgumentOfTheDelegatingConstructor() throws Exception {
		// The mock factory takes the constructor's parameter factor, and the local computed from
		// it keeps the same expression.
		refactor("ScaledPriceService");
		String stub = source("ScaledPriceService.java");
		assertTrue(stub, stub.contains("public static PriceService mockPriceService1(int factor) {"));
		assertTrue(stub, stub.contains("int scaled = factor * 2;"));
	}

	@Test
	public void aSuperArgumentOfLiteralsAndAParameterIsPassedWhole() throws Exception {
		// The super call's arguments reach spy(new Shipping(...)) unchanged, including the string
		// concatenation.
		refactor("FlatShipping");
		String stub = source("FlatShipping.java");
		assertTrue(stub, stub.contains("Shipping mockInstance = spy(new Shipping(\"zone \" + weight + \"kg\", weight));"));
	}

	@Test
	public void aVoidStubWhoseBranchesBothThrowGetsNoReturnInItsAnswer() throws Exception {
		// Both branches of send throw, so a return null after them would be an unreachable
		// statement and the rewritten class would not compile.
		refactor("ClosedNotifier");
		String stub = source("ClosedNotifier.java");
		assertTrue(stub, stub.contains("doAnswer((stubInvo) -> {"));
		assertFalse(stub, stub.contains("return null;"));
	}

	@Test
	public void previewWritesTheRefactoringLogWhenEnabled() throws Exception {
		// A new temporary directory, so the count of one file counts only this run's log.
		File directory = Files.createTempDirectory("ixtatro-log").toFile();
		// These are static settings of the job, so LOG_ENABLE is reset in finally to keep later
		// tests from logging.
		PreviewRefactorJob.LOG_ENABLE = true;
		PreviewRefactorJob.LOG_SAVE_DIRECTIORY = directory;
		try {
			// Only the stub's row is clicked; whenOpen then closes the wizard.
			Ui.whenOpen(WizardDialog.class, dialog -> Ui.click(table(dialog), "FixedCurrencyService.class"));
			Ui.runCommand(new StructuredSelection(project));
		} finally {
			PreviewRefactorJob.LOG_ENABLE = false;
		}
		File[] logs = directory.listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName(), logs[0].getName().endsWith("FixedCurrencyService.java-FixedCurrencyService.log"));
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// FixedCurrencyService overrides one method, currency, so one mock method is logged.
		assertTrue(log, log.contains("#Mock Methods: 1"));
	}

	/**
	 * find keeps only visible controls, so index 0 is the first table on the page being shown;
	 * after Preview > that is the preview page's table of files.
	 */
	private static Table table(WizardDialog dialog) {
		return Ui.find(dialog.getShell(), Table.class).get(0);
	}

	private List<String> rowsFor(Object... selected) throws Exception {
		List<String> rows = new ArrayList<>();
		// Registered before runCommand because it fires from a timer inside the wizard's loop; the
		// rows are sorted afterwards so that expected lists can be written in alphabetical order.
		Ui.whenOpen(WizardDialog.class, dialog -> rows.addAll(Ui.rows(table(dialog))));
		Ui.runCommand(new StructuredSelection(selected));
		Collections.sort(rows);
		return rows;
	}

	/** Clicks the stub's row, presses "Preview >" and hands on the page's table of files. */
	private void preview(String stub, BiConsumer<WizardDialog, Table> step) throws Exception {
		// table(dialog) is looked up again after Preview > so that the step gets the table of the
		// new page.
		Ui.whenOpen(WizardDialog.class, dialog -> {
			Ui.click(table(dialog), stub);
			Ui.press(dialog, "Preview >");
			step.accept(dialog, table(dialog));
		});
		Ui.runCommand(new StructuredSelection(project));
	}

	/** Starts the refactoring of the stub and waits until its class is emptied or its file removed. */
	private void refactor(String stub) throws Exception {
		// A refactoring that fails shows its error in a dialog, which fails the test.
		Ui.whenOpen(MessageDialog.class, dialog -> {
			// Joining the labels gives the error text as the assertion message; whenOpen stores
			// the throw in Ui.errors, so the test fails in @After.
			throw new AssertionError(Ui.find(dialog.getShell(), Label.class).stream().map(Label::getText).collect(Collectors.joining()));
		});
		Ui.whenOpen(WizardDialog.class, dialog -> {
			// The .class suffix matches only the named stub's row and never the anonymous subclass
			// row.
			Ui.click(table(dialog), stub + ".class");
			Ui.press(dialog, "Start Refactor");
		});
		Ui.runCommand(new StructuredSelection(project));
		// The rewrite may land after runCommand returns, so events are pumped for up to 60 seconds
		// until the stub file is gone or its header is followed by only whitespace before the
		// brace: "public class FixedPriceService {" matches, "public class FixedPriceService
		// extends PriceService {" does not.
		IFile file = project.getProject().getFile("src/test/java/shop/" + stub + ".java");
		Pattern emptied = Pattern.compile("public class " + stub + "\\s+\\{");
		assertTrue(Ui.waitFor(() -> !file.exists() || emptied.matcher(source(stub + ".java")).find(), 60));
	}

	/**
	 * Reads through the workspace file and turns checked exceptions into IllegalStateException, so
	 * it can be called inside the BooleanSupplier given to waitFor.
	 */
	private String source(String name) {
		try {
			return new String(project.getProject().getFile("src/test/java/shop/" + name).getContents().readAllBytes(),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
