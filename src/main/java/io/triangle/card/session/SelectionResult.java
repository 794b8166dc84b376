/*
 * Names the two outcomes of one application selection attempt: done, or move on to another
 * application.
 */
package io.triangle.card.session;

public enum SelectionResult {
    SuccessfullySelected,
    TryAnotherApplication
}
