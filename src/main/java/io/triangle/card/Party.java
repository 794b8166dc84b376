/*
 * The three parties a TagDefinition constructor accepts as a tag's originator.
 */
package io.triangle.card;

public enum Party {
    Terminal,
    Card,
    Issuer
}
