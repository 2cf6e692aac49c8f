/*
 * Stand-in for the Flex SDK compiler's flex2.tools.oem.LibraryCache, which can't be had: the SWC cache
 * handed from one build to the next; the stand-in keeps nothing in it.
 */
package flex2.tools.oem;

public class LibraryCache {
}
