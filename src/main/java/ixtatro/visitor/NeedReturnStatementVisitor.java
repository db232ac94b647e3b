/*
 * Decides whether a body still needs a return by looking for a throw that ends it. Any throw
 * reached directly sets valid, while try and if statements are judged from their own blocks
 * through fresh nested visitors. Accept it on a body, then read needsReturn.
 */
package ixtatro.visitor;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;

public class NeedReturnStatementVisitor extends ASTVisitor {
    /**
     * Becomes true once a throw is found and is never reset, so one instance serves one body.
     */
    private boolean valid = false;

    @Override
    public boolean visit(ThrowStatement throwStatement) {
        valid = true;
        return true;
    }

    @Override
    public boolean visit(MethodInvocation methodInvocation) {
        return true;
    }
    
    /**
     * Returning false stops descent into the try statement: it ends in a throw when its body and
     * every catch clause do, or when its finally block does.
     */
    @Override
    public boolean visit(TryStatement tryStmt) {
    	boolean valid = true;
    	boolean finallyThrows = false;
    	
    	NeedReturnStatementVisitor visitor = new NeedReturnStatementVisitor();
    	// Each block gets its own visitor so a throw in one block cannot count for another.
    	tryStmt.getBody().accept(visitor);
		valid = valid && visitor.valid;
    	
    	if(tryStmt.getFinally() != null) {
        	visitor = new NeedReturnStatementVisitor();
        	tryStmt.getFinally().accept(visitor);
    		finallyThrows = visitor.valid;
    	}
    		
    	for(int i = 0; i<tryStmt.catchClauses().size(); i++) {
        	visitor = new NeedReturnStatementVisitor();
    		
    		CatchClause clause = (CatchClause) tryStmt.catchClauses().get(i);
    		clause.getBody().accept(visitor);
    		valid = valid && visitor.valid;
    	}
    	// Example: try { throw e; } catch (E x) { log(); } gives body true, catch false and no
    	// finally, so the try does not count.
    	this.valid = this.valid || valid || finallyThrows;
    	
    	return false;
    }
    
    @Override
    public boolean visit(IfStatement ifStatement) {
    	// The if ends in a throw when both branches do.
    	boolean valid = true;
    	
    	
    	NeedReturnStatementVisitor visitor = new NeedReturnStatementVisitor();
    	ifStatement.getThenStatement().accept(visitor);
		valid = valid && visitor.valid;
		
		visitor = new NeedReturnStatementVisitor();
		// Without an else the if never counts, even when its then branch throws; returning false
		// also keeps throws there from reaching this visitor.
		if(ifStatement.getElseStatement() == null) {
			return false;
		}
    	ifStatement.getElseStatement().accept(visitor);
		valid = valid && visitor.valid;
		this.valid = this.valid || valid;
    	
    	return false;
    	
    }

    @Override
    public boolean visit(MethodDeclaration methodDeclaration) {
        // do not enter nested method declarations
        return false;
    }

    /**
     * True when no throw path was found.
     */
    public boolean needsReturn() {
        return !valid;
    }
}
