// Stand-in for the app's lifecycle-owner type that the host's activity implements.
package androidx.lifecycle

interface n
