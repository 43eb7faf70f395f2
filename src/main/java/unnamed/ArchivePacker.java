package unnamed;

/** Writer side of the B1 format; holds nothing of its own. */
final class ArchivePacker {
}
