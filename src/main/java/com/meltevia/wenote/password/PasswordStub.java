/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.meltevia.wenote.password;

class PasswordStub {
}
