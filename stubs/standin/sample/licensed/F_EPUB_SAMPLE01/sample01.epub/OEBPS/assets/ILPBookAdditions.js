/* The sample course's book additions: its pages need no script beyond the reader's own. */
