/* Stand-in for the native libraries stlport_shared, xlog and dwgraphic: empty, so that
 * System.loadLibrary finds them. */
