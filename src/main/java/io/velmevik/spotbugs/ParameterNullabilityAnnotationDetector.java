package io.velmevik.spotbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.OpcodeStack;
import edu.umd.cs.findbugs.bcel.AnnotationDetector;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

/**
 * Reports a method when it has fewer parameter annotation entries than reference-type parameters.
 */
public class ParameterNullabilityAnnotationDetector extends AnnotationDetector {

    private BugReporter bugReporter;

    private OpcodeStack stack;

    private int clsVersion;

    public ParameterNullabilityAnnotationDetector(BugReporter bugReporter) {
        this.bugReporter = bugReporter;
    }


    @Override
    public void visitMethod(Method obj) {
        JavaClass javaClass = getClassContext().getJavaClass();
        Method method = getMethod();
        boolean isEnumClass = javaClass.isEnum();
        // Enum constructors and the implicit values() and valueOf methods are skipped.
        if (isEnumClass && (method.getName().equals("values") || method.getName().equals("valueOf") ||
                method.getName().equals("<init>")) ) {
            return;
        }

        // When the entry count equals the argument count, nothing is reported.
        if (method.getParameterAnnotationEntries().length != method.getArgumentTypes().length) {
            int nonPrimitiveParameters = 0;
            for (int i = 0; i < method.getArgumentTypes().length; i++) {
                String type = method.getArgumentTypes()[i].toString();
                if (type.contains(".")) {
                    type = type.substring(type.lastIndexOf(".") + 1);
                }
                // Only parameters whose simple type name starts with an uppercase letter are
                // counted, so primitives are excluded.
                if (!Character.isLowerCase(type.charAt(0))) {
                    nonPrimitiveParameters++;
                }
            }
            // For example, (String, int, List) with one entry gives 2 - 1 = 1, which is reported.
            int missingAnnotations = nonPrimitiveParameters - method.getParameterAnnotationEntries().length;
            if (missingAnnotations > 0) {
                BugInstance bugInstance = new BugInstance(this, "PARAMETER_NULLABILITY", NORMAL_PRIORITY)
                        .addClass(this)
                        .addMethod(this);
                bugReporter.reportBug(bugInstance);
            }
        }
    }
}
