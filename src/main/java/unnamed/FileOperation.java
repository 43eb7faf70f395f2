/*
 * Each constant overrides createTask to build its own task type, giving callers one factory per
 * operation that they can select by name or ordinal. Every call returns a newly constructed
 * object, so two runs of the same operation never share field state. The caller fills in the
 * returned task's public fields and then hands it a TaskVisitor. Through accept, the task routes
 * itself to the visit overload for its concrete class. The nineteen constants match the nineteen
 * overloads TaskVisitor declares.
 */
package unnamed;

public enum FileOperation {
  COPY {
    @Override
    public final ArchiveTaskBase createTask() {
      return new CopyTask();
    }
  },
  MOVE {
    @Override
    public final ArchiveTaskBase createTask() {
      return new MoveTask();
    }
  },
  DELETE {
    @Override
    public final ArchiveTaskBase createTask() {
      return new DeleteTask();
    }
  },
  COMPRESS {
    @Override
    public final ArchiveTaskBase createTask() {
      return new CompressTask();
    }
  },
  EXTRACT {
    @Override
    public final ArchiveTaskBase createTask() {
      return new ExtractTask();
    }
  },
  MULTI_EXTRACT {
    @Override
    public final ArchiveTaskBase createTask() {
      return new MultiExtractTask();
    }
  },
  LIST {
    @Override
    public final ArchiveTaskBase createTask() {
      return new ListTask();
    }
  },
  DOWNLOAD {
    @Override
    public final ArchiveTaskBase createTask() {
      return new DownloadTask();
    }
  },
  NET_LIST {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetListTask();
    }
  },
  NET_CONNECT {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetConnectTask();
    }
  },
  NET_DISCONNECT {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetDisconnectTask();
    }
  },
  NET_COPY {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetCopyTask();
    }
  },
  NET_DELETE {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetDeleteTask();
    }
  },
  NET_RENAME {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetRenameTask();
    }
  },
  NET_CREATE_DIR {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetCreateDirTask();
    }
  },
  NET_GET_LINK {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetGetLinkTask();
    }
  },
  NET_GET_ACCESS_TOKEN {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetGetAccessTokenTask();
    }
  },
  NET_GET_ACCOUNT_NAME {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetGetAccountNameTask();
    }
  },
  NET_GET_OPEN {
    @Override
    public final ArchiveTaskBase createTask() {
      return new NetGetOpenTask();
    }
  };

  /**
   * Abstract, so adding a constant without a body that builds a task fails to compile, and no
   * operation can be left without a factory.
   */
  public abstract ArchiveTaskBase createTask();
}
