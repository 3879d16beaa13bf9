package io.velmevik.spotbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.OpcodeStack;
import edu.umd.cs.findbugs.bcel.AnnotationDetector;

import org.apache.bcel.classfile.AnnotationEntry;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.ParameterAnnotationEntry;

/**
 * Reports a method when it has fewer parameters annotated javax.annotation.Nonnull or
 * javax.annotation.Nullable than reference-type parameters.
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

        // The table holds an entry for each parameter, so only the parameters that carry Nonnull or
        // Nullable are counted.
        int annotatedParameters = 0;
        for (ParameterAnnotationEntry parameter : method.getParameterAnnotationEntries()) {
            for (AnnotationEntry annotation : parameter.getAnnotationEntries()) {
                if (annotation.getAnnotationType().equals("Ljavax/annotation/Nonnull;")
                        || annotation.getAnnotationType().equals("Ljavax/annotation/Nullable;")) {
                    annotatedParameters++;
                    break;
                }
            }
        }
        // When every parameter is annotated, nothing is reported.
        if (annotatedParameters != method.getArgumentTypes().length) {
            int nonPrimitiveParameters = 0;
            for (int i = 0; i < method.getArgumentTypes().length; i++) {
                String type = method.getArgumentTypes()[i].toString();
                if (type.contains(".")) {
                    type = type.substring(type.lastIndexOf(".") + 1);
                }
                // Only parameters whose simple type name starts with an uppercase letter are
                // counted, so primitives are excluded.
                // Arrays are the exception: an int[] is a reference and is counted too.
                if (!Character.isLowerCase(type.charAt(0)) || type.endsWith("[]")) {
                    nonPrimitiveParameters++;
                }
            }
            // For example, (String, int, List) with one annotated parameter gives 2 - 1 = 1, which is reported.
            int missingAnnotations = nonPrimitiveParameters - annotatedParameters;
            if (missingAnnotations > 0) {
                BugInstance bugInstance = new BugInstance(this, "PARAMETER_NULLABILITY", NORMAL_PRIORITY)
                        .addClass(this)
                        .addMethod(this);
                bugReporter.reportBug(bugInstance);
            }
        }
    }
}
