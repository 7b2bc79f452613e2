/*
 * Exposes a REST API under /v1/server/engines that keeps an in-memory registry of engine workers
 * keyed by engine id. Each endpoint first requires the caller to hold the built-in API_USER
 * identifier. Engines enter the registry either at startup through addEnginesFromStore or through
 * POST, and both paths share addEngine(EngineModel, boolean). That method persists the record when
 * needed, builds an EngineWorker and schedules it on a daemon Timer at the configured ping
 * interval. The remaining endpoints look up a worker by id and pass commands, job bootstrap,
 * setting changes and status queries to it, while update and delete also write through the engine
 * configuration DAO.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.engine.EngineCommand;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;
import com.selmevik.server.workers.EngineWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * 描述 引擎资源控制器
 */
@Path("/v1/server/engines")
@Produces(MediaType.APPLICATION_JSON)
public class EnginesResource {

    //Logger
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EnginesResource.class);
    //国际化文本
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    //服务应用
    private ServerApplication serverApplication;
    //服务配置
    private ServerConfiguration serverConfiguration;
    //引擎结果map
    private Map<String, EngineWorker> engineWorkers;
    //是否关闭
    private boolean closing;

    /**
     * A limit of 3000 milliseconds, which is three seconds; waitForStatus takes its timeout in the
     * same unit.
     */
    private static final long INITIALIZING_JOB_COMMAND_TIMEOUT = 3000;

    /**
     * The registry is a ConcurrentHashMap, so request threads and timer threads can read it while
     * engines are added or removed. Its iterators never throw ConcurrentModificationException. It
     * rejects null keys and values, so every engine must have a non-null id before it is put in
     * the map.
     */
    public EnginesResource(ServerApplication serverApplication, ServerConfiguration serverConfiguration) {
        // Both references are kept for the whole lifetime of the resource; the methods below reach
        // the DAO, the instance id and the execution profiles through serverApplication.
        this.serverApplication = serverApplication;
        this.serverConfiguration = serverConfiguration;
        this.engineWorkers = new ConcurrentHashMap<>();
    }

    /**
     * Reports whether setClosing has been called. The flag starts false, and nothing in this class
     * sets it back.
     */
    public boolean getClosing() {
        return this.closing;
    }

    /**
     * A one-way switch: it sets closing to true and takes no argument, so the flag can only be
     * turned on.
     */
    public void setClosing() {
        this.closing = true;
    }

    /**
     * Returns the live registry map itself, so callers see the same entries the endpoints use, and
     * any change they make is visible to every endpoint.
     */
    public Map<String, EngineWorker> getEngineWorkers() {
        return this.engineWorkers;
    }

    /**
     * 功能描述: 列出所有引擎(需要API用户权限)
     */
    @GET
    public List<EngineModel> listEngines(@Auth BearerUser user) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            // Unlike the other endpoints, a caller without the API_USER identifier gets an empty
            // list here instead of a 401 response.
            return new ArrayList<>();
        }
        // The TreeSet orders engines by EngineModel's natural ordering, so the response is sorted.
        // Models that compare as equal collapse into a single entry.
        SortedSet<EngineModel> engines = new TreeSet<>();
        //遍历所有引擎worker实例
        for (String engineIds : this.engineWorkers.keySet()) {
            // Reads each worker's live model rather than a copy, so the next line changes the
            // model the worker holds.
            EngineModel engineModel = this.engineWorkers.get(engineIds).getModel();
            //设置引擎的serverId
            engineModel.setServerId(this.serverApplication.getInstanceId());
            engines.add(engineModel);
        }
        // Copies the sorted set into a list so the endpoint returns a List in the set's sorted
        // order.
        List<EngineModel> enginesList = new ArrayList<>();
        enginesList.addAll(engines);
        return enginesList;
    }

    /**
     * 功能描述:  检索当前指定的引擎(引擎id)的状态信息
     */
    @Path("/{engineId}")
    @GET
    public Response getEngine(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            // Callers without the built-in API_USER identifier get 401 with the translation key
            // userNotAllowedToUseApi. Every endpoint below repeats this same gate.
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        //根据引擎id获取引擎实例
        EngineWorker engineWorker = this.engineWorkers.get(engineId);
        //实例为空 ，返回错误
        if (engineWorker == null) {
            LOGGER.error("Cannot find engine with ID " + engineId);
            // ExceptionUtils builds the error response from the key, with engineId filled in from
            // the path. The double-brace HashMap is an anonymous subclass that is filled in its
            // initializer.
            return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                {
                    put("engineId", engineId);
                }
            });
        }
        //实例不为空，返回实例相关信息
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(engineWorker.getModel()).build();
    }

    /**
     * 功能描述: 添加引擎
     */
    @POST
    @Consumes("application/json")
    public Response addEngine(@Auth BearerUser user,
                              EngineModel engine) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        LOGGER.info("Received request to add a new engine with name " + engine.getName());
        // A null name, or one that is empty after trimming (for example "   ", whose trimmed
        // length is 0), is rejected before any id is assigned or anything is stored.
        if (engine.getName() == null || engine.getName().trim().length() == 0) {
            //引擎名称校验失败
            LOGGER.error("Invalid engine name " + engine.getName());
            return ExceptionUtils.toResponse("invalidEngineName");
        }
        // The server always assigns a fresh random UUID, so any id in the request body is ignored
        // and each POST creates a new engine. Runtime fields such as versions, status, execution
        // mode and error are reset so the client cannot preset them.
        engine.setId(UUID.randomUUID().toString());
        engine.setServerId(this.serverApplication.getInstanceId());
        engine.setNuixVersion("");
        engine.setJavaVersion("");
        engine.setCurrentExecutionMode(null);
        engine.setStatus(null);
        engine.setError("");
        engine.setEngineVersion("");
        // Passing false makes the shared addEngine write the record through the DAO.
        return addEngine(engine, false);
    }

    /**
     * 功能描述: 从仓库内部添加引擎
     */
    public void addEnginesFromStore() {
        LOGGER.info("Adding Engines from store");
        // Loads every persisted engine record from the DAO; this runs at startup, before any POST.
        List<EngineModel> engineModels = this.serverApplication.getEngineServerConfigurationDao().getEngines();
        for (EngineModel engineModel : engineModels) {
            // Each stored engine is stamped with this instance's id before it is registered,
            // whatever serverId it was saved with.
            engineModel.setServerId(this.serverApplication.getInstanceId());
            // Passing true skips the DAO write because the record already comes from the store.
            // The Response is ignored, so a duplicate name or a failure here is only logged and
            // that engine is left out of the registry.
            addEngine(engineModel, true);
        }
    }

    /**
     * 功能描述: 添加引擎
     */
    public Response addEngine(EngineModel engine, boolean applicationInitializing) {
        LOGGER.info("Received request to create a new engine");
        try {
            //如果引擎名称已经存在，则返回错误
            boolean serverWithNameExists = false;
            // Linear scan over all registered workers. It compares the trimmed incoming name with
            // each stored name using exact, case-sensitive equals. For example, an existing
            // "Alpha" makes " Alpha " a duplicate, but "alpha" is accepted. A null incoming name
            // throws NullPointerException here, which the catch below turns into cannotAddEngine.
            for (EngineWorker engineWorker : this.engineWorkers.values()) {
                //按照名称判断引擎是否已经存在
                if (engineWorker.getModel() == null || engineWorker.getModel().getName() == null ||
                        !engineWorker.getModel().getName().equals(engine.getName().trim())) {
                    continue;
                }
                //一旦存在则，标记标志
                serverWithNameExists = true;
                break;
            }
            //如果引擎已经存在了，那么直接返回
            if (serverWithNameExists) {
                LOGGER.error("An engine with name " + engine.getName() + " already exists");
                // A duplicate name yields BAD_REQUEST, and nothing is persisted or scheduled.
                return ExceptionUtils.toResponse("engineExists", null, Response.Status.BAD_REQUEST);
            }
            //剔除引擎名称两边的空格字符
            engine.setName(engine.getName().trim());
            //如果不是应用初始化阶段，并且更新引擎数据未命中，则将引擎添加到数据仓库中
            if (!applicationInitializing &&
                    this.serverApplication.getEngineServerConfigurationDao().updateEngine(engine) == 0) {
                this.serverApplication.getEngineServerConfigurationDao().addEngine(engine);
            }
            //创建引擎worker实例，并添加到结果中
            EngineWorker engineWorker = new EngineWorker(this.serverApplication, engine);
            // put replaces any existing entry with the same id; the map holds one worker per
            // engine id.
            this.engineWorkers.put(engine.getId(), engineWorker);
            //创建定时调度器，按配置的ping间隔执行engineWorker内部更新
            Timer timer = new Timer(true);
            long enginePingInterval = this.serverApplication.getConfiguration().getEnginePingInterval();
            // Runs the worker immediately (delay 0) and then repeatedly with fixed delay at
            // enginePingInterval milliseconds, so EngineWorker must be a TimerTask. A negative
            // delay or a non-positive period throws IllegalArgumentException, which the catch
            // below reports as cannotAddEngine.
            timer.schedule(engineWorker, 0, enginePingInterval);
            //返回引擎实例
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.getModel()).build();
        } catch (Exception e) {
            //添加引擎失败！
            LOGGER.error("Cannot add engine", e);
            // Any failure in name checking, persistence, worker construction or scheduling is
            // logged and mapped to cannotAddEngine with the exception attached.
            return ExceptionUtils.toResponse("cannotAddEngine", null, e);
        }
    }

    /**
     * 功能描述: 等待执行状态
     */
    private boolean waitForStatus(final EngineStatus status, final EngineWorker engineWorker, long timeout) {
        //创建线程
        Thread thread = new Thread(new Runnable() {
            //状态是否发生了变更
            boolean statusChange = false;

            // Polls the status every 10 ms. If the status already matches on the first check, the
            // thread returns at once. If it matches only after at least one sleep, statusChange is
            // true and the thread sleeps another 1000 ms before returning. An interrupt during
            // either sleep ends the thread.
            @Override
            public void run() {
                //循环执行
                while (true) {
                    //获取引擎状态
                    EngineStatus engineStatus = engineWorker.getModel().getStatus();
                    //如果引擎状态为传入的状态，则结束检查
                    if (status.equals(engineStatus)) {
                        if (statusChange) {
                            try {
                                statusChange = true;
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        return;
                    }
                    try {
                        statusChange = true;
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        //引擎任务线程
        thread.setName("Engine Worker - initialize Engine");
        // The poller runs on its own thread so the caller can bound the wait with join.
        thread.start();
        //实体启动等待时间
        try {
            LOGGER.info("Waiting " + timeout + " ms for engine to initialize");
            // join waits at most timeout milliseconds. If the poller is still running, it is
            // interrupted so it stops at its next sleep. For example, with timeout 3000 and the
            // status reached at 2500 ms, the poller is in its extra 1000 ms sleep when join
            // returns at 3000 ms and is interrupted.
            thread.join(timeout);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e1) {
            // If the calling thread is interrupted while waiting, the poller is stopped; the
            // caller's interrupt status is not restored.
            thread.interrupt();
        }
        // The result re-reads the status after the wait instead of relying on the poller, so it
        // reflects the status at this moment, even if the poller was cut short.
        return status.equals(engineWorker.getModel().getStatus());
    }

    /**
     * 功能描述: 向当前引擎发送对应的指令
     */
    @Path("/{engineId}/command")
    @PUT
    public Response sendEngineCommand(@Auth BearerUser user,
                                      @PathParam("engineId") String engineId,
                                      EngineCommand engineCommand) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        LOGGER.info("Received command " + engineCommand.getCommand());
        // engineCommand is dereferenced above, before the try block, so a missing request body
        // fails outside the error handling below.
        EngineWorker engineWorker = this.engineWorkers.get(engineId);
        //如果指定id引擎worker不存在，返回失败 ＋ 错误
        if (engineWorker == null) {
            LOGGER.error("Cannot send command " + engineCommand + " to missing engine worker");
            return ExceptionUtils.toResponse("cannotSendCommandEngineJob", new HashMap<String, String>() {
                {
                    put("engineCommandModel", engineCommand.getCommand() + "");
                }
            });
        }
        // 获取engine worker的 engine状态信息
        final EngineStatus engineStatus = engineWorker.getModel().getStatus();
        LOGGER.info(engineWorker.getModel() + " run command " + engineCommand.toString());
        //获取工作离线任务model
        final JobModel engineJobModel = engineWorker.getOfflineJobModel();
        boolean commandForRunningJob = false;
        // commandForRunningJob is true only when the worker has an offline job whose id equals the
        // command's jobId. A null jobId in the command compares as false.
        if (engineJobModel != null && engineJobModel.getId().equals(engineCommand.getJobId())) {
            commandForRunningJob = true;
        }
        //根据指令信息，执行对应的指令操作
        try {
            // Switching on a null command throws NullPointerException inside this try block, which
            // is reported as cannotSendCommand.
            switch (engineCommand.getCommand()) {
                case RUN_BOOTSTRAPPED_JOB:
                    // A bootstrapped job may only be started from PENDING. bootstrapJob, by
                    // contrast, accepts only STANDBY engines.
                    if (engineStatus != EngineStatus.PENDING) {
                        LOGGER.error("Cannot send command " + engineCommand + " to engine with status " + engineStatus);
                        return ExceptionUtils.toResponse("cannotSendCommandEngineIn", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                                put("engineStatus", engineStatus + "");
                            }
                        });
                    }
                    engineWorker.runBootstrappedJob();
                    break;
                case SLEEP:
                    //处理任务结束的指令
                    if (engineStatus == EngineStatus.FINISHED) {
                        engineWorker.acknowledgeFinishedStatus();
                    } else if (engineStatus == EngineStatus.RUNNING && engineWorker.getModel().getWorkerAgentOnly()) {
                        engineWorker.acknowledgeWorkerAgentJobDone();
                    } else {
                        LOGGER.error("Cannot send command " + engineCommand + " to " + engineWorker.getModel());
                        return ExceptionUtils.toResponse("cannotSendCommandEngineIn", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                                put("engineStatus", engineStatus + "");
                            }
                        });
                    }
                    break;
                case SHUTDOWN:
                    // SHUTDOWN is sent whatever the status or job, with the argument true.
                    engineWorker.shutdown(true);
                    break;
                case ABORT:
                    // ABORT and SKIP are refused only when the worker has an offline job with a
                    // different id; with no offline job they go through. For example, with offline
                    // job J1, an ABORT for J2 is rejected, and with no offline job, ABORT
                    // proceeds.
                    if (!commandForRunningJob && engineJobModel != null) {
                        LOGGER.error("Cannot send command " + engineCommand + " to different job");
                        return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                            }
                        });
                    }
                    engineWorker.abort();
                    break;
                case SKIP:
                    if (!commandForRunningJob && engineJobModel != null) {
                        LOGGER.error("Cannot send command " + engineCommand + " to different job");
                        return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                            }
                        });
                    }
                    // Skips the single operation named by the command's operationId.
                    engineWorker.skipOperation(engineCommand.getOperationId());
                    break;
                case STOP:
                    // STOP and PAUSE require the command to name the worker's current offline job,
                    // so with no offline job they are always rejected. This is stricter than ABORT
                    // and SKIP.
                    if (commandForRunningJob) {
                        engineWorker.stop();
                    } else {
                        LOGGER.error("Cannot send command " + engineCommand + " to different job");
                        return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                            }
                        });
                    }
                    break;
                case PAUSE:
                    if (commandForRunningJob) {
                        engineWorker.pause();
                    } else {
                        LOGGER.error("Cannot send command " + engineCommand + " to different job");
                        return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning", new HashMap<String, String>() {
                            {
                                put("engineCommandModel", engineCommand.getCommand() + "");
                            }
                        });
                    }
                    break;
                default:
                    // Any command constant without its own case is rejected as
                    // unexpectedCommandEngine.
                    Response response = ExceptionUtils.toResponse("unexpectedCommandEngine", new HashMap<String, String>() {
                        {
                            put("engineCommandModel", engineCommand.getCommand() + "");
                        }
                    });
                    return response;
            }
        } catch (RemoteException | NullPointerException e1) {
            LOGGER.error("Cannot send command", e1);
            return ExceptionUtils.toResponse("cannotSendCommand", new HashMap<String, String>() {
                {
                    put("engineCommandModel", engineCommand.getCommand() + "");
                }
            }, e1);
        }
        // On success, returns the worker's live model as it stands after the command was issued.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(engineWorker.getModel())
                .build();
    }


    /**
     * 功能描述: PUT-更新对应的引擎信息
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{engineId}")
    @PUT
    public Response updateEngine(@Parameter(hidden = true) @Auth BearerUser user,
                                 @PathParam("engineId") String engineId,
                                 EngineModel engineModel) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        //获取对应id的引擎worker
        EngineWorker originalEngineWorker = this.engineWorkers.get(engineId);
        //如果所有指定id的引擎实例未找到，那么返回：cannotFindEngineId
        if (originalEngineWorker == null) {
            return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                {
                    put("engineId", engineId);
                }
            });
        }
        //根据引擎worker实例，获得引擎实体类model
        EngineModel originalEngineModel = originalEngineWorker.getModel();
        //名称不为空，并且不存在对应名称的引擎，则更新对应引擎名称
        if (engineModel.getName() != null) {
            for (EngineWorker engineWorker : this.engineWorkers.values()) {
                if (engineWorker == originalEngineWorker || engineWorker == null) {
                    continue;
                }
                //校验名称
                EngineModel existingEngine = engineWorker.getModel();
                if (existingEngine != null && existingEngine.getName().equals(engineModel.getName())) {
                    // A clash with another engine's name returns BAD_REQUEST before any field has
                    // been changed.
                    return ExceptionUtils.toResponse("engineSameNameExists", null, Response.Status.BAD_REQUEST);
                }
            }
            // Partial update: each field below is copied only when the request supplies a non-null
            // value, so omitted fields keep their stored values.
            originalEngineModel.setName(engineModel.getName());
        }
        //支持的执行模式，可供编辑
        if (engineModel.getSupportedExecutionMode() != null) {
            originalEngineModel.setSupportedExecutionMode(engineModel.getSupportedExecutionMode());
        }
        //目标Nuix worker数量
        if (engineModel.getTargetNuixWorkers() != null) {
            originalEngineModel.setTargetNuixWorkers(engineModel.getTargetNuixWorkers());
        }
        //最小Nuix worker数量
        if (engineModel.getMinNuixWorkers() != null) {
            originalEngineModel.setMinNuixWorkers(engineModel.getMinNuixWorkers());
        }
        //引擎优先级信息，EngineModel 实体类，优先级信息
        if (engineModel.getPriority() != null) {
            originalEngineModel.setPriority(engineModel.getPriority());
        }
        //Nuix执照信息，EngineModel 实体类，Nuix执照信息
        if (engineModel.getNuixLicenceSourceId() != null) {
            originalEngineModel.setNuixLicenceSourceId(engineModel.getNuixLicenceSourceId());
        }
        //执行配置文件id
        originalEngineModel.setExecutionProfileId(engineModel.getExecutionProfileId());
        //如果参数中引擎的执行模式为 ExecutionMode.AUTOMATE_NATIVE ，
        // 则引擎原始模型执行模式设置为 ExecutionMode.AUTOMATE_NATIVE
        // Nuix许可证id为null，model.setNuixLicenceSourceId(null);,引擎所有工人信息置空
        if (ExecutionMode.AUTOMATE_NATIVE.equals(engineModel.getSupportedExecutionMode())) {
            originalEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NATIVE); //if engine is Automate native
            originalEngineModel.setNuixLicenceSourceId(null);
            originalEngineModel.setTargetNuixWorkers(null);
            originalEngineModel.setMinNuixWorkers(null);
        }
        //更新对应engine信息
        if (serverApplication.getEngineServerConfigurationDao().updateEngine(originalEngineModel) == 0) {
            serverApplication.getEngineServerConfigurationDao().addEngine(originalEngineModel);
        }
        //更新引擎配置
        originalEngineWorker.updateEngine();
        // Returns the live model the changes were applied to.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(originalEngineModel).build();
    }


    /**
     * 功能描述: 删除指定引擎
     */
    @Path("/{engineId}")
    @DELETE
    public Response removeEngine(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        LOGGER.info("Received request to delete engine " + engineId);
        EngineWorker engineWorker = this.engineWorkers.get(engineId);
        //引擎未注册，则返回未找到对应id的engine
        if (engineWorker == null) {
            // This not-found case uses the key cannotFindEngine, not cannotFindEngineId as the
            // other endpoints do.
            return ExceptionUtils.toResponse("cannotFindEngine", new HashMap<String, String>() {
                {
                    put("engineId", engineId);
                }
            });
        }
        EngineStatus engineStatus = engineWorker.getModel().getStatus();
        // An engine that is RUNNING or FINISHED cannot be deleted and gets BAD_REQUEST; any other
        // status, including null, proceeds.
        if (engineStatus == EngineStatus.RUNNING || engineStatus == EngineStatus.FINISHED) {
            //引擎正在运行
            return ExceptionUtils.toResponse("cannotDeleteEngineItIn", new HashMap<String, String>() {
                {
                    put("engineWorker", engineWorker.getModel().getName());
                    put("engineStatus", engineStatus + "");
                }
            }, Response.Status.BAD_REQUEST);
        }
        // 从仓库中删除对应引擎信息
        this.serverApplication.getEngineServerConfigurationDao().deleteEngine(engineId);
        try {
            this.engineWorkers.remove(engineId);
            engineWorker.close();
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("engineDeleted", new HashMap<String, String>() {
                        {
                            // The name is read from the worker's model after close has run.
                            put("engineWorker", engineWorker.getModel().getName());
                        }
                    })).build();
        } catch (Exception e) {
            LOGGER.error("Cannot delete engine", e);
            return ExceptionUtils.toResponse("cannotDeleteEngine", new HashMap<String, String>() {
                {
                    put("engineId", engineId);
                }
            }, e);
        }
    }

    /**
     * 功能描述: 删除所有引擎
     */
    @DELETE
    public Response removeAllEngines(@Auth BearerUser user) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        LOGGER.info("Received request to delete all engines");
        //获取所有的引擎id
        Set<String> engineIds = new HashSet<>();
        engineIds.addAll(this.engineWorkers.keySet());
        for (String engineId : engineIds) {
            //引擎对象开始delete，引擎id ---》 引擎实例
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            EngineStatus engineStatus = engineWorker.getModel().getStatus();
            //如果引擎的状态不是 正在运行 或者 运行结束状态，运行delete
            if (engineStatus == EngineStatus.RUNNING ||
                    engineStatus == EngineStatus.FINISHED) {
                LOGGER.warn("Cannot delete engine " + engineId + " because it is in state " + engineStatus);
                continue;
            }
            //1. 将数据从仓库删除对应的引擎
            this.serverApplication.getEngineServerConfigurationDao().deleteEngine(engineId);
            //2. 从本地map中删除对应引擎实体
            this.engineWorkers.remove(engineId);
            //3. 会试着清理引擎实体对象
            engineWorker.close();
        }
        //完成最终的删除动作
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("")
                .build();
    }

    /**
     * 功能描述: 运行参数化的任务
     */
    @Path("/{engineId}/job")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bootstrapJob(@Auth BearerUser user,
                                 @PathParam("engineId") String engineId,
                                 BootstrappableJob bootstrappableJob) {
        // Every failure below, whether a state check, a missing profile or a worker error, is
        // reported under this one key.
        final String error = "cannotRunJob"; //$NON-NLS-1$
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            //引擎为空，则直接返回即可
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            LOGGER.info("Received request to bootstrap on " + engineWorker.getModel());
            //如果engine实体并非standby状态，则抛出非法异常
            if (engineWorker.getModel().getStatus() != EngineStatus.STANDBY) {
                throw new IllegalStateException(this.iu.getFormattedString("EngineResource.CannotRunJobInState", new LocalizedEnum("SchedulerText", engineWorker.getModel().getStatus()).toString())); //$NON-NLS-1$
            }
            //根据job model 获取执行配置信息 key：executionProfileId
            ExecutionProfileModel executionProfileModel = this.serverApplication.getServerExecutionProfiles().get(bootstrappableJob.getJobModel().getExecutionProfileId());
            //可启动job的引擎配置属性赋值
            bootstrappableJob.setExecutionProfile(executionProfileModel);
            // The setter stores the lookup result, so null here means the server has no profile
            // with that id.
            if (bootstrappableJob.getExecutionProfile() == null) {
                throw new IllegalStateException(this.iu.getFormattedString("EngineResource.CannotFindExecutionProfile", bootstrappableJob.getJobModel().getExecutionProfileId())); //$NON-NLS-1$
            }
            //引擎实例启动jobs
            EngineModel remoteEngine = engineWorker.bootstrapJob(bootstrappableJob);
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(remoteEngine).build();
        } catch (Exception e) {
            LOGGER.error("Cannot run job", e); //$NON-NLS-1$
            return ExceptionUtils.toResponse(error, null, e);
        }
    }

    /**
     * 描述 - 加入对应引擎的远程任务
     */
    @Path("/{engineId}/remoteJob")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response joinRemoteJob(@Auth BearerUser user,
                                  @PathParam("engineId") String engineId,
                                  BootstrappableJob bootstrappableJob) {
        // Uses the same STANDBY and profile checks as bootstrapJob; only the final worker call
        // differs.
        final String error = "cannotRunJob"; //$NON-NLS-1$
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            LOGGER.info("Received request to bootstrap on " + engineWorker.getModel()); //$NON-NLS-1$
            if (engineWorker.getModel().getStatus() != EngineStatus.STANDBY) {
                throw new IllegalStateException(this.iu.getFormattedString("EngineResource.CannotRunJobInState", new LocalizedEnum("SchedulerText", engineWorker.getModel().getStatus()).toString())); //$NON-NLS-1$
            }
            ExecutionProfileModel executionProfileModel = this.serverApplication.getServerExecutionProfiles().get(bootstrappableJob.getJobModel().getExecutionProfileId());
            bootstrappableJob.setExecutionProfile(executionProfileModel);
            if (bootstrappableJob.getExecutionProfile() == null) {
                throw new IllegalStateException(this.iu.getFormattedString("EngineResource.CannotFindExecutionProfile", bootstrappableJob.getJobModel().getExecutionProfileId())); //$NON-NLS-1$
            }
            // Returns the engine model the worker reports after joining the remote job.
            EngineModel remoteEngine = engineWorker.joinRemoteJob(bootstrappableJob);
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(remoteEngine).build();
        } catch (Exception e) {
            LOGGER.error("Cannot run job", e); //$NON-NLS-1$
            return ExceptionUtils.toResponse(error, null, e);
        }
    }


    /**
     * 描述 - 返回当前job的任务所需model _ job实体类封装的信息
     */
    @Path("/{engineId}/job")
    @GET
    public Response getJobModel(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                // Unlike the other lookups, this not-found response carries no engineId parameter.
                return ExceptionUtils.toResponse("cannotFindEngineId");
            }
            // Returns the worker's current job model, which may be null when no job is loaded.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.getJobModel()).build();
        } catch (Exception e) {
            LOGGER.error("Cannot get job info", e); //$NON-NLS-1$
            return ExceptionUtils.toResponse("cannotGetJobInfo", null, e); //$NON-NLS-1$
        }
    }

    /**
     * 描述 - 返回正在运行的当前job对应的操作信息
     */
    @Path("/{engineId}/jobOperations")
    @GET
    public Response getJobOperations(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            // Returns the status list of the current job's operations as the worker reports it.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.getOperations()).build();
        } catch (Exception e) {
            LOGGER.error("Cannot get job info", e); //$NON-NLS-1$
            return ExceptionUtils.toResponse("cannotGetJobInfo", null, e); //$NON-NLS-1$
        }
    }


    /**
     * 描述 - PUT-修改job配置信息，并返回对应更新后的model
     */
    @Path("/{engineId}/jobs/{id}/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    public Response updateJobSettings(@Auth BearerUser user,
                                      @PathParam("engineId") String engineId,
                                      @PathParam("id") String workflowId,
                                      JobModel newJobModel) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        LOGGER.info("Received request to update settings for job id " + workflowId);
        EngineWorker engineWorker = this.engineWorkers.get(engineId);
        if (engineWorker == null) {
            return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                {
                    put("engineId", engineId);
                }
            });
        }
        //如果引擎当前作业的id等于指定id，则更新作业配置信息，并返回更新后的model
        if ((engineWorker.getJobModel() == null) || (!engineWorker.getJobModel().getId().equals(workflowId))) {
            LOGGER.warn("Received command for " + engineWorker.getModel() + " to update settings of workflow with ID " + workflowId + " but engine is currently running " + engineWorker.getJobModel());
            return ExceptionUtils.toResponse("cannotUpdateSettingsEngineCurrently");
        }
        try {
            // Returns whatever updateJobModel returns; RemoteException and NullPointerException
            // from it become cannotUpdateSettings.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.updateJobModel(newJobModel)).build();
        } catch (RemoteException | NullPointerException e1) {
            LOGGER.error("Cannot update settings", e1); //$NON-NLS-1$
            return ExceptionUtils.toResponse("cannotUpdateSettings", null, e1); //$NON-NLS-1$
        }
    }


    /**
     * 描述 - 返回当前的job详情（包括作业配置，作业操作状态）
     */
    @Path("/{engineId}/jobDetails")
    @GET
    public Response getJobDetails(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            //job详情配置相关model 创建
            JobDetailsModel jobDetailsModel = new JobDetailsModel();
            //获取当前工作job的配置信息
            JobModel jobSettings = engineWorker.getJobModel();
            //更新配置信息
            jobDetailsModel.setSettings(jobSettings);
            //获取job的操作状态信息,
            List<OperationStatus> operations = engineWorker.getOperations();
            //更新job的每一个操作的状态信息
            jobDetailsModel.setOperations(operations);
            //返回最终的响应结果，包含JobDetailsModel。
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(jobDetailsModel).build();
        } catch (Exception e) {
            LOGGER.error("Cannot get job info", e); //$NON-NLS-1$
            return ExceptionUtils.toResponse("cannotGetJobInfo", null, e); //$NON-NLS-1$
        }
    }


    /**
     * 描述 - Get 获取对应引擎的操作信息状态MimeType统计
     */
    @Path("/{engineId}/operationMimeTypeStats")
    @GET
    public Response getOperationMimeTypeStats(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            // Returns the worker's operation MIME type statistics as they are, with no reshaping
            // here.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.getOperationMimeTypeStats()).build();
        } catch (Exception e) {
            LOGGER.error("Cannot get job mime type info", e);
            return ExceptionUtils.toResponse("cannotGetJobInfo", null, e);
        }
    }

    /**
     * 描述 - 获取对应引擎执行日志
     */
    @Path("/{engineId}/runningLog")
    @GET
    public Response getRunningLog(@Auth BearerUser user, @PathParam("engineId") String engineId) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        try {
            EngineWorker engineWorker = this.engineWorkers.get(engineId);
            if (engineWorker == null) {
                return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
                    {
                        put("engineId", engineId);
                    }
                });
            }
            // Returns the worker's running log as the entity; any exception is reported under
            // cannotGetJobInfo.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(engineWorker.getRunningLog()).build();
        } catch (Exception e) {
            LOGGER.error("Cannot get running log", e);
            return ExceptionUtils.toResponse("cannotGetJobInfo", null, e);
        }
    }

    /**
     * 描述 - 获取所有引擎Worker上正在执行作业的提交账号Set
     */
    @Path("/users")
    @GET
    public Response getActiveUsers(@Auth BearerUser user) {
        //校验是否为API用户
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        // A HashSet removes duplicates and has no fixed order. For example, engines running jobs
        // submitted by u1 and u1, plus one idle engine, give [u1].
        Set<String> users = new HashSet<>();
        try {
            for (EngineWorker engineWorker : this.engineWorkers.values()) {
                JobModel jobModel = engineWorker.getJobModel();
                // Engines with no job, and jobs with no submitter, add nothing.
                if (jobModel != null) {
                    String userName = jobModel.getSubmittedBy();
                    if (userName != null) {
                        users.add(userName);
                    }
                }
            }
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(users).build();
        } catch (Exception e) {
            // Any exception while reading job models is logged and returned as
            // cannotGetServerInfo.
            LOGGER.error("Cannot get server info", e);
            return ExceptionUtils.toResponse("cannotGetServerInfo", null, e);
        }
    }
}
