/*
 * Holds this process's project name, environment, node name and host in one shared instance, and
 * maps them onto ZooKeeper paths under the namespace of the CuratorHelper client. Each Level
 * yields a Curator view namespaced to a path such as <ns>/projects/<project>[/<env>]/store, built
 * from the current fields on every call, so a name must be set before asking for that level.
 * Settings such as mode, fault tolerance, data directory and baseports live as UTF-8 strings in
 * znodes under these views, read through string() and written through setString(). The node
 * launcher can lock the project and environment names against later change.
 */
package com.bradato.service;

import com.bradato.model.DefaultEndpoints;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * The Platform mediates from AIE's concrete implementation of zookeeper location choices.
 * It manages the various Curator CuratorFramework objects used at various indexer levels.
 * To the Platform, each indexer process for a project is identified as a combination of
 * project name (or default), node name (or default), and zookeeper connection info.
 */
public final class Platform {
  /**
   * Each constant picks one namespaced client in cf(): the ZooKeeper root, the client's own
   * namespace, the project path, or one of its sub-paths.
   */
  private enum Level {
    ZooRoot, AieRoot, Project, Node, Store, Perfmon, Index, Dictionary, Hadoop;
  }
  public enum Mode { Clustered, Unclustered, Test, Unset }
  
  public static final String DEFAULT_PROJECT_ENVIRONMENT_NAME = "default";
  private static final String DEFAULT_PROJECT_NAME = "default";
  private static final String DEFAULT_NODE_NAME = "local";
  public static final String DEFAULT_HOST = "127.0.0.1";
  public static final String LOCALHOST = "localhost";
  private static final String DATADIR = "/datadir";
  private static final String PERFMON = "/perfmon";
  private static final String STORE = "/store";
  public static final String INDEX = "/indexes";
  public static final String DICTIONARY = "/dictionaries";
  private static final String BASEPORT = "/baseport";
  public static final String HADOOP = "/hadoop";
  public static final String PROJECTS = "/projects/";
  public static final String NODES = "/nodes/";
  public static final String MODE = "/mode";
  public static final String FT = "/faultTolerant";
  public static final String SERVICES = "/services";

  public static final Platform instance = new Platform();
  
  /**
   * Computed once, at class initialization, from the stack of whichever thread loads the class; it
   * lets tests change names the node launcher has locked.
   */
  private static boolean isRunningJunitTest = isRunningJunitTest();

  private String projectEnvironment = DEFAULT_PROJECT_ENVIRONMENT_NAME;
  private String projectName = DEFAULT_PROJECT_NAME;
  private String nodeName = DEFAULT_NODE_NAME;
  private String host = DEFAULT_HOST;
  private String projectChecked = null;
  /**
   * Caches the fault-tolerance flag only after setFaultTolerant has run; null means read ZooKeeper
   * on each call.
   */
  private Boolean faultTolerant = null;
  private boolean projectSetFromNodeLauncher = false;
  private boolean envSetFromNodeLauncher = false;
  
  private Platform() {
  }
  
  public String projectRootPath() {
    return projectRootPath(projectName, projectEnvironment);
  }
    
  /**
   * The default environment adds no path segment: with namespace "aie", project "p" and
   * environment "qa" the result is "aie/projects/p/qa", and with environment "default" it is
   * "aie/projects/p".
   */
  private static String projectRootPath(String projectName, String projectEnvironment) {
    CuratorFramework aieRoot = CuratorHelper.instance();
    String proot = aieRoot.getNamespace() + Platform.PROJECTS + projectName;
    if(projectEnvironment != null && !Platform.DEFAULT_PROJECT_ENVIRONMENT_NAME.equals(projectEnvironment)) {
      proot += "/" + projectEnvironment;
    }
    return proot;
  }
  
  private CuratorFramework cf(Level level) {
    return cf(level, false);
  }
  
  private CuratorFramework cf(Level level, boolean complainIfNoProject) {
    CuratorFramework aieRoot = CuratorHelper.instance();
    CuratorFramework root = aieRoot.usingNamespace(null);
    String ns = aieRoot.getNamespace();
    // Every level except the two roots needs a project name, including Hadoop, whose path does not
    // use it.
    if (level != Level.ZooRoot && level != Level.AieRoot && projectName == null)
      throw new IllegalStateException("Platform project name not set");
    switch (level) {
    case ZooRoot: {
      return root;
    }
    case AieRoot: {
      return aieRoot;
    }
    case Project: {
      String pRelativePath = Platform.PROJECTS + projectName;
      if(projectEnvironment != null && !Platform.DEFAULT_PROJECT_ENVIRONMENT_NAME.equals(projectEnvironment)) {
        pRelativePath += "/" + projectEnvironment;
      }
      try {
        // The missing-project error is raised only when the caller asks for it, the path is
        // absent, and the builder does not allow projectless services.
        if (complainIfNoProject && aieRoot.checkExists().forPath(pRelativePath) == null
            && ! CuratorHelper.curatorFrameworkBuilder().allowProjectlessServices()) {
          throw new NoDeployedProjectException("No project path " + projectRootPath() + " - the project was not deployed");
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return aieRoot.usingNamespace(projectRootPath());
    }
    case Store: {
      return aieRoot.usingNamespace(projectRootPath() + Platform.STORE);
    }
    case Index: {
      return aieRoot.usingNamespace(projectRootPath() + Platform.INDEX);
    }
    case Dictionary: {
      return aieRoot.usingNamespace(projectRootPath() + Platform.DICTIONARY);
    }
    case Perfmon: {
      return aieRoot.usingNamespace(projectRootPath() + Platform.PERFMON);
    }
    case Node: {
      if (nodeName == null)
        throw new IllegalStateException("Platform node name not set");
      return aieRoot.usingNamespace(projectRootPath() + Platform.NODES + nodeName);
    }
    case Hadoop: {
      // Hadoop data sits beside the projects under the client namespace, so every project and node
      // shares it.
      return aieRoot.usingNamespace(ns + Platform.HADOOP);
    }
    }
    throw new IllegalArgumentException("Framework level " + level + " not supported");
  }
  
  /**
   * A missing znode gives null, which callers treat as "unset"; other failures surface as runtime
   * exceptions.
   */
  private String string(String path, Level level) {
    try {
      return new String(cf(level).getData().forPath(path), "UTF-8");
    } catch (KeeperException.NoNodeException ex) {
      return null;
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
    }
  }
  
  private void setString(String path, String val, Level level) {
    setString(path, val, cf(level));
  }
  
  /**
   * Checks existence and then either updates or creates; if another writer creates the node
   * between the check and the create, the value written by the other writer is kept.
   */
  private void setString(String path, String val, CuratorFramework cf) {
    try {
      if (cf.checkExists().forPath(path) != null)
        cf.setData().forPath(path, val.getBytes("UTF-8"));
      else
        cf.create().forPath(path, val.getBytes("UTF-8"));
    } catch (KeeperException.NodeExistsException nee) {
      // Ignore these - another node has added it before this one did
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
    }
  }
  
  public Mode mode() {
    try {
      String m = string(Platform.MODE, Level.Project);
      // An unset node gives Unset; a stored string that names no Mode constant makes valueOf throw
      // IllegalArgumentException.
      return m == null ? Mode.Unset : Mode.valueOf(m);
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
    }
  }

  public boolean isFaultTolerant() {
    if (faultTolerant != null) return faultTolerant.booleanValue();
    try {
      String ft = string(Platform.FT, Level.Project);
      // An absent node, or any text other than "true" ignoring case, counts as not fault tolerant.
      return ft == null ? false : Boolean.valueOf(ft).booleanValue();
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
    }
  }

  public void setMode(Mode mode) {
    setString(Platform.MODE, mode.name(), Level.Project);
  }
  
  public void setFaultTolerant(boolean ft) {
    // The cached value answers later isFaultTolerant calls without reading ZooKeeper until reset
    // clears it.
    faultTolerant = ft;
    setString(Platform.FT, Boolean.toString(ft), Level.Project);
  }
  
  /**
   * Reads ZooKeeper only when connection info exists. A missing node or any runtime failure falls
   * back to the bradato.baseport property, default 17000. A non-numeric value throws
   * NumberFormatException.
   */
  public int baseport() {
    String bp = null;
    if (CuratorHelper.getConnectionInfo(false) != null) {
      try {
        bp = string(Platform.BASEPORT, Level.Node);
      } catch (RuntimeException re) {
        // ignore - use default
      }
    }
    if (bp == null) {
      bp = System.getProperty("bradato.baseport", "17000");
    }
    return Integer.parseInt(bp);
  }
  
  public int storeBaseport() {
    // Unlike baseport there is no fallback: if the node is missing, parseInt(null) throws
    // NumberFormatException.
    return Integer.parseInt(string(Platform.BASEPORT, Level.Store));
  }
  
  public int perfmonBaseport() {
    return Integer.parseInt(string(Platform.BASEPORT, Level.Perfmon));
  }
  
  public int getPort(DefaultEndpoints.Ports port) {
    // The port is the node baseport plus a fixed offset, so with the default 17000 and an offset
    // of 5 the result is 17005.
    return baseport() + port.getOffset();
  }
  
  public String getProjectDataDirectory() {
    String res = string(Platform.DATADIR, Level.Project);
    // With no stored directory the relative path "target" is returned.
    if (res == null) return "target";
    return res;
  }
  
  public void setProjectDataDirectory(String dataDir) {
    setString(Platform.DATADIR, dataDir, Level.Project);
  }
  
  public String getProjectName() {
    return projectName;
  }

  public String getProjectEnvironment() {
    return projectEnvironment;
  }

  public CuratorFramework getProjectCurator() {
    // The only getter that passes true, so it fails when the project was never deployed, as
    // ZookeeperCuratorFrameworkBuilder allows no projectless services.
    return cf(Level.Project, true);
  }
  
  public CuratorFramework getRootCurator() {
    return cf(Level.ZooRoot);
  }
  
  public CuratorFramework getAieRootCurator() {
    return cf(Level.AieRoot);
  }
  
  public CuratorFramework getIndexCurator() {
    return cf(Level.Index);
  }
  
  public CuratorFramework getDictionaryCurator() {
    return cf(Level.Dictionary);
  }
  
  public CuratorFramework getHadoopCurator() {
    return cf(Level.Hadoop);
  }
  
  /**
   * Marks the name as set by the node launcher, so later setProjectName calls throw outside JUnit
   * runs.
   */
  public void setProjectNameForNode(String pName)
  {
    setProjectName(pName);
    projectSetFromNodeLauncher = true;
  }
  
  public void setProjectName(String projectName) {
    if (projectSetFromNodeLauncher && ! isRunningJunitTest) {
      throw new IllegalStateException("The project name was set by the node launcher and cannot be changed");
    }
    this.projectName = projectName;
    // Clears the recorded checked project when a different non-null name is set.
    if (projectName != null && !projectName.equals(projectChecked))
      projectChecked = null;
  }
  
  public void setEnvNameForNode(String eName)
  {
    setProjectEnvironment(eName);
    envSetFromNodeLauncher = true;
  }
  
  public void setProjectEnvironment(String projectEnvironment) {
    if (envSetFromNodeLauncher && ! isRunningJunitTest) {
      throw new IllegalStateException("The project environment name was set by the node launcher and cannot be changed");
    }
    // Null maps to the default environment, so projectEnvironment itself never becomes null
    // through this setter.
    if(projectEnvironment == null) {
      this.projectEnvironment = Platform.DEFAULT_PROJECT_ENVIRONMENT_NAME;
    } else {
      this.projectEnvironment = projectEnvironment;
    }
  }
  
  public String getNodeName() {
    return nodeName;
  }
  
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }
  
  /**
   * Writes the baseport for the given project, environment and node rather than the current
   * fields, going through the static projectRootPath overload.
   */
  public void setBaseport(String projectName, String projectEnvironment, String nodeName, int baseport) {
    CuratorFramework root = cf(Level.AieRoot);
    setString(Platform.BASEPORT, Integer.toString(baseport), root.usingNamespace(projectRootPath(projectName, projectEnvironment) + Platform.NODES + nodeName));
  }
  
  public void setStoreBaseport(String projectName, String projectEnvironment, int baseport) {
    CuratorFramework root = cf(Level.AieRoot);
    setString(Platform.BASEPORT, Integer.toString(baseport), root.usingNamespace(projectRootPath(projectName, projectEnvironment) + Platform.STORE));
  }
  
  public void setPerfmonBaseport(String projectName, String projectEnvironment, int baseport) {
    CuratorFramework root = cf(Level.AieRoot);
    setString(Platform.BASEPORT, Integer.toString(baseport), root.usingNamespace(projectRootPath(projectName, projectEnvironment) + Platform.PERFMON));
  }
  
  public String getHost() {
    return host;
  }
  
  public void setHost(String host) {
    this.host = host;
  }
  
  /**
   * Restores the given values, or the defaults for nulls, and drops the cached fault-tolerance
   * flag; the node-launcher locks are left as they are.
   */
  public void reset(String prevHost, String prevNodeName, String prevProjectName, String prevEnvName) {
    nodeName = prevNodeName == null ? Platform.DEFAULT_NODE_NAME : prevNodeName;
    projectName = prevProjectName == null ? Platform.DEFAULT_PROJECT_NAME : prevProjectName;
    projectEnvironment = prevEnvName == null ? Platform.DEFAULT_PROJECT_ENVIRONMENT_NAME : prevEnvName;
    host = prevHost == null ? Platform.DEFAULT_HOST : prevHost;
    projectChecked = null;
    faultTolerant = null;
  }

  private static boolean isRunningJunitTest() {
    // Scans the stack of a freshly created exception for JUnit 4 runner class names.
    for (StackTraceElement element : new Exception().getStackTrace()) {
      if (element.getClassName().contains("JUnit4") || element.getClassName().contains("org.junit.runners")) {
        return true;
      }
    }
    return false;
  }}
