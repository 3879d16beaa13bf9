/*
 * Tests two SpotBugs detectors, one flagging methods and one flagging parameters that lack
 * nullability annotations, by analysing compiled nested sample classes. Each test calls reported,
 * which runs the analysis on one class file and keys the bugs of a single pattern by method name.
 * The test then checks either a message or the set of reported names. Sample mixes annotated,
 * unannotated, void, primitive and array signatures, and Color supplies the implicit enum methods.
 */
package io.velmevik.spotbugs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.test.SpotBugsExtension;
import edu.umd.cs.findbugs.test.SpotBugsRunner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SpotBugsExtension.class)
class NullabilityDetectorsTest {

    static class Sample {
        String plain(String s) { return s; }
        @Nonnull String sure(@Nonnull String s) { return s; }
        @Nullable String maybe(@Nullable String s) { return s; }
        void nothing(Object o) { }
        int count(long n) { return 1; }
        /**
         * Arrays are references even when their elements are primitive, so numbers is expected in
         * both detectors' reports.
         */
        int[] numbers(int[] n) { return n; }
        @Nonnull String pair(@Nonnull String a, @Deprecated String b) { return a; }
    }

    enum Color { RED }

    /** Runs SpotBugs on one nested sample class; maps each method reported for the pattern to its message. */
    private static Map<String, String> reported(SpotBugsRunner spotbugs, String sampleClass, String pattern) {
        // Nested classes compile to Outer$Inner files, so passing "Sample" reads
        // NullabilityDetectorsTest$Sample.class from the test output folder.
        Path file = Paths.get("target/test-classes/io/velmevik/spotbugs/NullabilityDetectorsTest$" + sampleClass + ".class");
        // Collectors.toMap throws on duplicate keys, so two bugs of the same pattern on one method
        // name, such as overloads, would fail the test.
        return spotbugs.performAnalysis(file).getCollection().stream()
                .filter(bug -> bug.getType().equals(pattern))
                .collect(Collectors.toMap(bug -> bug.getPrimaryMethod().getMethodName(),
                        BugInstance::getMessageWithoutPrefix));
    }

    @Test
    void reportsMethodWithoutAnnotation(SpotBugsRunner spotbugs) {
        assertEquals("Method plain in class " + Sample.class.getName() + " is missing nullability annotation.",
                reported(spotbugs, "Sample", "METHOD_NULLABILITY").get("plain"));
    }

    @Test
    void reportsParameterWithoutAnnotation(SpotBugsRunner spotbugs) {
        // Unlike the method message, this one gives the qualified class and parameter types.
        assertEquals("Method " + Sample.class.getName() + ".plain(String) has a parameter missing nullability annotation.",
                reported(spotbugs, "Sample", "PARAMETER_NULLABILITY").get("plain"));
    }

    @Test
    void skipsAnnotatedVoidPrimitiveAndEnumMethods(SpotBugsRunner spotbugs) {
        // sure, maybe and pair are annotated, nothing is void and count returns int, which leaves
        // plain and numbers.
        assertEquals(Set.of("plain", "numbers"), reported(spotbugs, "Sample", "METHOD_NULLABILITY").keySet());
        Set<String> enumMethods = reported(spotbugs, "Color", "METHOD_NULLABILITY").keySet();
        // The set itself is the failure message, so a failure shows which enum methods were
        // reported.
        assertFalse(enumMethods.contains("values") || enumMethods.contains("valueOf"), enumMethods::toString);
    }

    @Test
    void skipsAnnotatedAndPrimitiveParametersAndEnumMembers(SpotBugsRunner spotbugs) {
        // nothing(Object) is void, so only this detector reports it; pair's second parameter is not
        // annotated for nullability.
        assertEquals(Set.of("plain", "nothing", "numbers", "pair"), reported(spotbugs, "Sample", "PARAMETER_NULLABILITY").keySet());
        // Even valueOf(String), which takes a reference, must not be reported for the enum.
        assertEquals(Set.of(), reported(spotbugs, "Color", "PARAMETER_NULLABILITY").keySet());
    }
}
