/*
 * Flags each non-void method whose return type is a reference type but which carries neither the
 * javax.annotation Nonnull nor the Nullable annotation, and reports it as a METHOD_NULLABILITY
 * bug. SpotBugs calls visitMethod once for each method of the analysed class. Each exemption
 * returns early, so a report is made only after every check has passed.
 */
package io.velmevik.spotbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.bcel.AnnotationDetector;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class MethodNullabilityAnnotationDetector extends AnnotationDetector {

    private final BugReporter bugReporter;

    public MethodNullabilityAnnotationDetector(BugReporter bugReporter) {
        this.bugReporter = bugReporter;
    }

    @Override
    public void visitMethod(Method obj) {
        JavaClass javaClass = getClassContext().getJavaClass();
        boolean isVoidMethod = obj.getReturnType().toString().equals("void");
        boolean isEnumClass = javaClass.isEnum();
        if (isVoidMethod) {
            return;
        }
        // The values and valueOf methods are exempt only in enum classes; methods with these names
        // in other classes are still checked.
        if (isEnumClass &&  (obj.getName().equals("values") || obj.getName().equals("valueOf")) ) {
            return;
        }

        String returnType = obj.getReturnType().toString();
        if (returnType.contains(".")) {
            // Reduces a qualified name to its simple name, so java.util.List becomes List and the
            // first-character test below sees the class name rather than the package.
            returnType = returnType.substring(returnType.lastIndexOf(".") + 1);
        }
        // Primitive return types need no nullability annotation
        // (an array such as int[] is a reference and needs one).
        if (Character.isLowerCase(returnType.charAt(0)) && !returnType.endsWith("[]")) {
            return;
        }

        if (obj.getAnnotationEntries() != null) {
            for (int i = 0; i < obj.getAnnotationEntries().length; i++) {
                // Annotation types are compared in descriptor form, and a match of either
                // annotation is enough to skip the report.
                if (obj.getAnnotationEntries()[i].getAnnotationType().equals("Ljavax/annotation/Nonnull;")) {
                    return;
                }
                if (obj.getAnnotationEntries()[i].getAnnotationType().equals("Ljavax/annotation/Nullable;")) {
                    return;
                }
            }
        }

        // The message holds the method name and the fully qualified class name.
        bugReporter.reportBug(new BugInstance("METHOD_NULLABILITY", NORMAL_PRIORITY)
                .addClass(javaClass)
                .addMethod(javaClass, obj)
                .addString("Method " + obj.getName()
                        + " in class "
                        + javaClass.getClassName()
                        + " is missing nullability annotation."));
    }

}
