/*
 * Tallies the results of all tests once, in the constructor; afterwards the getters only report
 * the counts. Errors, each of the statuses Passed, Unresolved and Failed, and the match numbers of
 * every result with a status are counted in one pass. The second constructor wraps a single error
 * and runs through the same path.
 */
package com.applitools.eyes.android.common;

import java.util.Collections;
import java.util.List;

/**
 * The results of all tests of a runner, with counts by outcome.
 */
public class TestResultsSummary {
    private final TestResultContainer[] results;
    private int passed;
    private int unresolved;
    private int failed;
    private int exceptions;
    private int mismatches;
    private int missing;
    private int matches;

    public TestResultsSummary(List<TestResultContainer> results) {
        // Copied into an array up front, so later changes to the caller's list alter neither the
        // counts nor the results; a null list throws a NullPointerException here.
        this.results = results.toArray(new TestResultContainer[0]);
        for (TestResultContainer container : this.results) {
            // Null entries count toward size but toward no tally.
            if (container == null) {
                continue;
            }
            if (container.getException() != null) {
                // Counted before the results are checked, so a container with both an error and
                // passed results adds to exceptions and to passed.
                exceptions++;
            }
            TestResults testResults = container.getTestResults();
            if (testResults == null || testResults.getStatus() == null) {
                // Without a status nothing else is counted, so its matches stay out of the totals.
                continue;
            }
            switch (testResults.getStatus()) {
                case Passed:
                    passed++;
                    break;
                case Unresolved:
                    unresolved++;
                    break;
                case Failed:
                    failed++;
                    break;
                default:
                    break;
            }
            // Summed over every result with a status, e.g. two tests with 3 and 2 matches give
            // matches = 5.
            matches += testResults.getMatches();
            mismatches += testResults.getMismatches();
            missing += testResults.getMissing();
        }
    }

    /**
     * A summary of a run that could not gather its results: one entry holding the error.
     */
    public TestResultsSummary(Throwable exception) {
        // The one entry has no results, so size is 1, exceptions is 1 and every other count is 0.
        this(Collections.singletonList(new TestResultContainer(null, exception)));
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public TestResultContainer[] getAllResults() {
        return results;
    }

    public int size() {
        return results.length;
    }

    public int getPassed() {
        return passed;
    }

    public int getUnresolved() {
        return unresolved;
    }

    public int getFailed() {
        return failed;
    }

    public int getExceptions() {
        return exceptions;
    }

    public int getMismatches() {
        return mismatches;
    }

    public int getMissing() {
        return missing;
    }

    public int getMatches() {
        return matches;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("result summary {");
        for (TestResultContainer container : results) {
            sb.append("\n\t").append(container);
        }
        sb.append("\n}\npassed=").append(passed)
                .append("\nunresolved=").append(unresolved)
                .append("\nfailed=").append(failed)
                .append("\nexceptions=").append(exceptions)
                .append("\nmismatches=").append(mismatches)
                .append("\nmissing=").append(missing)
                .append("\nmatches=").append(matches);
        return sb.toString();
    }
}
