package ixtatro.opportunities.detector;

import ixtatro.entity.TypeEntity;

public abstract class AbstractDetector {
    /**
     * Detect whether the class could be a candidate for mock rule refactoring
     */
    protected TypeEntity typeEntity;

    public void setClass(TypeEntity typeEntity) {
        // Clears per-class state left from the previous class before the new one is analysed.
        this.clean();
        this.typeEntity = typeEntity;
    }

    public abstract boolean checkQualification();

    protected abstract void clean();
}
