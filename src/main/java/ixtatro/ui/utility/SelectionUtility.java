/*
 * Maps the handler's current selection, entry by entry, to Java elements through the platform
 * adapter mechanism, so handlers get one list whatever view the selection came from.
 */
package ixtatro.ui.utility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class SelectionUtility {

	/**
	 * The Java elements of the current structured selection; a resource, as the Project Explorer
	 * gives it, counts through its Java element. Never null.
	 */
	public static List<IJavaElement> getSelectedJavaElements(ExecutionEvent event) {
		List<IJavaElement> javaElements = new ArrayList<>();
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// An editor text selection is not structured and yields an empty list.
		if (!(selection instanceof IStructuredSelection)) {
			return javaElements;
		}
		for (Object element : ((IStructuredSelection) selection).toList()) {
			IJavaElement javaElement = Adapters.adapt(element, IJavaElement.class);
			if (javaElement == null) {
				IResource resource = Adapters.adapt(element, IResource.class);
				// JavaCore.create gives null for a resource with no Java element, and such entries
				// are dropped below.
				javaElement = resource == null ? null : JavaCore.create(resource);
			}
			if (javaElement != null) {
				javaElements.add(javaElement);
			}
		}
		return javaElements;
	}
}
