package unnamed;

/**
 * Each concrete task has one overload here. A task's accept picks the overload from its own static
 * type, so a new task class needs a matching method.
 */
public interface TaskVisitor {
  void visit(CompressTask compressTask);

  void visit(CopyTask copyTask);

  void visit(DeleteTask deleteTask);

  void visit(DownloadTask downloadTask);

  void visit(ExtractTask extractTask);

  void visit(ListTask listJob);

  void visit(MoveTask mvJob);

  void visit(MultiExtractTask multiExtractTask);

  void visit(NetConnectTask mountTask);

  void visit(NetCopyTask netCopyTask);

  void visit(NetCreateDirTask netMakeDirTask);

  void visit(NetDeleteTask netDeleteTask);

  void visit(NetDisconnectTask umountTask);

  void visit(NetGetAccessTokenTask netGetAccessTokenTask);

  void visit(NetGetAccountNameTask netGetAccountNameTask);

  void visit(NetGetLinkTask netGetLinkTask);

  void visit(NetListTask netListTask);

  void visit(NetGetOpenTask getOpenTask);

  void visit(NetRenameTask netRenameTask);
}
