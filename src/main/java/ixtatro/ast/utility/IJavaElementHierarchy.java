package ixtatro.ast.utility;

import org.eclipse.jdt.core.IJavaElement;

public class IJavaElementHierarchy {
	/**
	 * get the closest (desired level) parent of specific IJavaElement you want
	 * @param <T> the type of root
	 * @param iJavaElement the specific IJavaElement
	 * @param desiredLevel the desired level you want from the specific IJavaElement
	 * @return the closest ancestor of the desired level, or null if there is none
	 */
	public static <T extends IJavaElement> T getDesiredIJavaElementAncestor(IJavaElement iJavaElement, Class<T> desiredLevel) {
		
		// continue to up level till it meets desiredLevel or the top of the hierarchy
		while(iJavaElement != null && iJavaElement.getClass() != desiredLevel) {
			iJavaElement = iJavaElement.getParent();
		}
		// Match is on exact runtime class, not instanceof, so desiredLevel must be a concrete
		// implementation class; passing an interface such as IType always yields null.
		if (iJavaElement != null && iJavaElement.getClass() == desiredLevel) {
			return (T) iJavaElement;
		}
		
		// never meet desiredLevel element
		return null;
		
	}
}
