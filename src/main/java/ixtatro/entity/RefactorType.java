/*
 * Lists the refactoring kinds, each with a mutable static flag and an insertion location. Enum
 * constants are single shared instances, so a setter call changes that setting for every holder of
 * the constant.
 */
package ixtatro.entity;

public enum RefactorType{
	inlineRefactor,
	mockMethodRefactor,
	parameterizedMockMethodRefactor,
	singleLineRefactor;
	
	private boolean isStatic;
	private InsertionLocation insertionLocation= InsertionLocation.mostOutterClass;
	
	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public InsertionLocation getInsertionLocation() {
		return insertionLocation;
	}

	public void setInsertionLocation(InsertionLocation insertionLocation) {
		this.insertionLocation = insertionLocation;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and other callers of
	 * equals(Object) never reach this method.
	 */
	public boolean equals(RefactorType otherType) {
		if(otherType == this && otherType.isStatic() == this.isStatic && 
				otherType.getInsertionLocation() == this.insertionLocation)
			return true;
		else return false;
	}
}
