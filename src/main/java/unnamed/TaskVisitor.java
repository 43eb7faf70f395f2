/*
 * Declares one visit overload per concrete task type. Each task's accept calls visit(this), and
 * overload resolution on that static type picks the matching method. No overload takes
 * ArchiveTaskBase or NetTask. A new task type therefore needs its own overload here, or its accept
 * will not compile. Every implementer must also handle all nineteen overloads.
 */
package unnamed;

public interface TaskVisitor {
  void visit(CompressTask compressTask);

  void visit(CopyTask copyTask);

  void visit(DeleteTask deleteTask);

  void visit(DownloadTask downloadTask);

  void visit(ExtractTask extractTask);

  void visit(ListTask listTask);

  void visit(MoveTask moveTask);

  void visit(MultiExtractTask multiExtractTask);

  void visit(NetConnectTask netConnectTask);

  void visit(NetCopyTask netCopyTask);

  void visit(NetCreateDirTask netCreateDirTask);

  void visit(NetDeleteTask netDeleteTask);

  void visit(NetDisconnectTask netDisconnectTask);

  void visit(NetGetAccessTokenTask netGetAccessTokenTask);

  void visit(NetGetAccountNameTask netGetAccountNameTask);

  void visit(NetGetLinkTask netGetLinkTask);

  void visit(NetListTask netListTask);

  void visit(NetGetOpenTask netGetOpenTask);

  void visit(NetRenameTask netRenameTask);
}
