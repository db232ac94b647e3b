/*
 * Collects two kinds of results from a detection pass: timings for each scanned class and a
 * qualification row for each class. Timing works as a start/end pair around each type, and end()
 * appends the finished record to a list that the three summary methods read. Qualification rows
 * are buffered in memory by either addQualificationInformation overload. write() then appends them
 * as comma-separated lines to a fixed file.
 */
package ixtatro.logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.TypeDeclaration;

public class DetectionLogger {

    /**
     * Timing record for one scanned type; timeCost stays 0 until end() sets it.
     */
    class SingleClass {

        private TypeDeclaration type;
        private long timeCost;

        public SingleClass(TypeDeclaration type) {
            this.type = type;
        }

        public void setTimeCost(long time) {
            this.timeCost = time;
        }

    }

    static class QualificationInformation {
        String path;
        String className;
        String unqualifiedReason;
        boolean qualified;

        public QualificationInformation(String path, String className, boolean qualified, String unqualifiedReason) {
            this.path = path;
            this.className = className;
            this.qualified = qualified;
            this.unqualifiedReason = unqualifiedReason;
        }

        /**
         * Joins status, path, class name and reason with commas in the column order of
         * CSV_TITLE_LINE, with no quoting, and a null reason prints as "null". Example: a
         * qualified class A at /p/A.java with reason "ok" gives "Qualified,/p/A.java,A,ok".
         */
        public String toCSVString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.qualified ? "Qualified" : "Unqualified");
            sb.append(DetectionLogger.CSV_DELIMITER);
            sb.append(this.path + DetectionLogger.CSV_DELIMITER);
            sb.append(this.className + DetectionLogger.CSV_DELIMITER);
            sb.append(this.unqualifiedReason);
            return sb.toString();
        }

    }

    private List<SingleClass> classes = new ArrayList<>();
    private SingleClass current;
    private long startTime;
    private long userStartTime;

    private static final String DEFAULT_SAVE_PATH = "./QualificationInformation.csv";
    private static final String CSV_TITLE_LINE = "Qualified Status, Class Path, Class Name, Reason";
    private static final String CSV_DELIMITER = ",";

    private List<QualificationInformation> informationList = new ArrayList<>();

    /**
     * The path comes from the resolved binding's Java element, so the declaration must come from
     * an AST with bindings resolved; the class name is the simple name.
     */
    public void addQualificationInformation(TypeDeclaration type, boolean qualified, String reason) {
        this.informationList
                .add(new QualificationInformation(type.resolveBinding().getJavaElement().getPath().toString(),
                        type.getName().toString(), qualified, reason));
    }

    public void addQualificationInformation(TypeEntity type, boolean qualified, String reason) {
        this.informationList.add(
                new QualificationInformation(type.path(), type.getClassName(), qualified, reason));
    }

    /**
     * Opens in append mode and writes a leading blank line before this run's rows. The list is
     * never cleared, so a second call writes every row again. Write errors are printed, not
     * thrown; the file is closed either way.
     */
    public void write() {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(DEFAULT_SAVE_PATH, true))) {
            writer.newLine();
            for (QualificationInformation information : this.informationList) {
                writer.write(information.toCSVString());
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock reference for totalWaitTimeUntilNow, taken once at construction.
     */
    public DetectionLogger() {
        this.userStartTime = System.currentTimeMillis();
    }

    /**
     * Sums only the intervals recorded by start()/end() pairs, so time spent between classes is
     * not included.
     */
    public String totalTimeCost() {
        long sum = 0;
        for (SingleClass clazz : classes) {
            sum += clazz.timeCost;
        }
        return new StringBuilder().append("#Scanning Class: ").append(classes.size()).append("\n")
                .append("#Detection Cost Time (in ms): ").append(sum).toString();
    }

    public String totalWaitTimeUntilNow() {
        long sum = System.currentTimeMillis() - userStartTime;
        return new StringBuilder().append("#Scanning Class: ").append(classes.size()).append("\n")
                .append("#User Waiting Time (in ms): ").append(sum).toString();
    }

    /**
     * Integer division over the recorded classes: costs of 10, 20 and 31 ms give 61 / 3 = 20. With
     * no recorded class the long division by zero throws ArithmeticException, so call this only
     * after at least one end().
     */
    public String avgTimeCost() {
        long sum = 0;
        for (SingleClass clazz : classes) {
            sum += clazz.timeCost;
        }
        return new StringBuilder().append("#Scanning Class: ").append(classes.size()).append("\n")
                .append("#Average Time (in ms): ").append(sum / classes.size()).toString();
    }

    /**
     * Only one class is timed at a time; a second start() before end() replaces the open record.
     */
    public void start(TypeDeclaration type) {
        this.current = new SingleClass(type);
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Requires a preceding start(). The record stays in current afterwards, so a second end() adds
     * the same record again with the later time.
     */
    public void end() {
        this.current.setTimeCost(System.currentTimeMillis() - startTime);
        this.classes.add(current);
    }
}
