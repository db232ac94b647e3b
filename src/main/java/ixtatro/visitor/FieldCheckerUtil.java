/*
 * Collects the members that reference a field. It asks Eclipse's call hierarchy for the field's
 * caller roots and flattens their calls through MethodCallHierarchy.getCallers. The result is a
 * HashSet, so a member reached through several calls appears once.
 */
package ixtatro.visitor;

import java.util.HashSet;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.internal.core.Initializer;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;
import org.eclipse.jdt.internal.corext.callhierarchy.CallHierarchy;
import org.eclipse.jdt.internal.corext.callhierarchy.MethodWrapper;

public class FieldCheckerUtil {

	public static Set<IMember> initializeCallers(VariableDeclarationFragment variableDeclarationFragment) {
		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		IMember[] members = new IMember[] {(IMember)variableDeclarationFragment.resolveBinding().getJavaElement()};
		Set<IMember> res = new HashSet<>();
		
		for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
			Set<IMember> callers = MethodCallHierarchy.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
			for (IMember caller : callers) {
				// Source methods and initializer blocks are kept; any other caller kind throws
				// UnsupportedOperationException, which aborts the whole collection.
				if (caller instanceof ResolvedSourceMethod) {
					res.add(caller);
				}
			
				else if (caller instanceof Initializer) {
					res.add(caller);
				}
				else {
					throw new UnsupportedOperationException(
							"Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
				}
			}
		}
		return res;
	}
	

	
}
