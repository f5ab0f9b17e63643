/* Stand-in for the native PDF renderer library "fpdfembedsdk": an empty library, so that
   the classes that load it (ReaderView and the PDF layout elements) can be loaded. */
