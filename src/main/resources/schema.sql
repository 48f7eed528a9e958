-- Report worker schema (PostgreSQL 15): tables, views and report functions named by the SQL in src/main/java; times are epoch ms.

create table hm_client_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    clientmac text,
    radiotype integer,
    osname text,
    vendor text,
    username text,
    userprofilename text,
    ssidname text,
    collectperiod integer,
    rxframebytecount bigint,
    txframebytecount bigint,
    averagesnr numeric,
    rssi integer,
    rxairtime numeric,
    txairtime numeric
);

-- row_index (always 1, also in hm_repo_network_interface and hm_repo_app_data): the total row's key that
-- MetricsTop.otherBreakdown filters on, as the minute sub-queries write it (1 row_index)
create table hm_repo_client_data (
    owner bigint not null,
    timestamp bigint not null,
    row_index integer not null default 1,
    apmac text,
    clientmac text,
    radiotype integer,
    osname text,
    vendor text,
    username text,
    userprofilename text,
    ssid text,
    application integer,
    collectperiod integer,
    rx24framebytecount bigint,
    tx24framebytecount bigint,
    rx5framebytecount bigint,
    tx5framebytecount bigint,
    rxwiredframebytecount bigint,
    txwiredframebytecount bigint,
    rx24airtime numeric,
    tx24airtime numeric,
    rx5airtime numeric,
    tx5airtime numeric,
    rssi bigint,
    averagesnr numeric
);
create table hm_repo_client_data_hour (like hm_repo_client_data including all);
create table hm_repo_client_data_date (like hm_repo_client_data including all);
create table hm_repo_client_data_week (like hm_repo_client_data including all);
create table hm_repo_client_data_month (like hm_repo_client_data including all);

create table max_clients_count (
    owner bigint not null,
    timestamp bigint not null,
    client24count integer,
    client5count integer,
    clientwiredcount integer,
    globalflg boolean not null default false,
    -- the concurrent-client time axis reads totalCount beside the three band counts
    totalcount integer generated always as (client24count + client5count + clientwiredcount) stored
);

create table hm_repo_client_count (
    owner bigint not null,
    timestamp bigint not null,
    client24count integer,
    client5count integer,
    clientwiredcount integer,
    totalcount integer
);
create table hm_repo_client_count_hour (like hm_repo_client_count including all);
create table hm_repo_client_count_date (like hm_repo_client_count including all);
create table hm_repo_client_count_week (like hm_repo_client_count including all);
create table hm_repo_client_count_month (like hm_repo_client_count including all);

create table ssid_clients_count (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    ssid text,
    userprofilename text,
    radiomode integer,
    clientcount integer
);

create table hm_repo_ssid_count (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    ssid text,
    userprofilename text,
    client24count integer,
    client5count integer,
    clientwiredcount integer
);
create table hm_repo_ssid_count_hour (like hm_repo_ssid_count including all);
create table hm_repo_ssid_count_date (like hm_repo_ssid_count including all);
create table hm_repo_ssid_count_week (like hm_repo_ssid_count including all);
create table hm_repo_ssid_count_month (like hm_repo_ssid_count including all);

-- mac is text (hex as Utils.to_hex): UserClientBreakDown compares it with bare longs and cannot work
create table client_device_info (
    owner bigint not null,
    mac text not null,
    hostname text,
    os_type text,
    vendor text,
    username text,
    comment text,
    ip4 bytea,
    seen1st timestamp,
    located boolean,
    monitored boolean,
    primary key (owner, mac)
);

create table client_device_seen (
    owner bigint not null,
    mac bigint not null,
    ssid text,
    username text,
    lastseen timestamp,
    networkdevicemac text
);

create table user_name_seen (
    owner bigint not null,
    username text not null,
    mac bigint,
    ssid text,
    lastseen timestamp,
    networkdevicemac bigint,
    authentication text
);

create table user_name_info (
    owner bigint not null,
    username text not null,
    seen1st timestamp,
    userprofile text,
    email text,
    comment text,
    primary key (owner, username)
);

create table ah_clientsession (
    owner bigint not null,
    apmac text,
    clientmac text,
    connectstate integer,
    userprofilename text,
    clientssid text,
    clientosinfo text,
    clientuserprofid integer,
    clientmacprotocol integer
);

create table hm_interface_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    ifname text,
    radiotype integer,
    collectperiod integer,
    bcastrxframecount bigint,
    bcasttxframecount bigint,
    unirxframecount bigint,
    unitxframecount bigint,
    crcerrorframe bigint,
    rxdropframebysw bigint,
    txdropframebysw bigint,
    txdropframebyhw bigint,
    rxretryframe bigint,
    txretryframe bigint,
    txdrops bigint,
    rxbytecount bigint,
    txbytecount bigint,
    rxutilization numeric,
    txutilization numeric,
    interferenceutilization numeric,
    rxairtime numeric,
    txairtime numeric,
    rxretryrate numeric,
    txretryrate numeric,
    crcerrorrate numeric
);

create table hm_repo_network_interface (
    owner bigint not null,
    timestamp bigint not null,
    row_index integer not null default 1,
    apmac text,
    ssid text,
    userprofilename text,
    collectperiod integer,
    bcastrx24framecount bigint,
    bcasttx24framecount bigint,
    bcastrx5framecount bigint,
    bcasttx5framecount bigint,
    bcastrxwiredframecount bigint,
    bcasttxwiredframecount bigint,
    rx24framecount bigint,
    tx24framecount bigint,
    rx5framecount bigint,
    tx5framecount bigint,
    rxwiredframecount bigint,
    txwiredframecount bigint,
    crcerror24framecount bigint,
    crcerror5framecount bigint,
    crcerrorwiredframecount bigint,
    rx24dropframecountbysw bigint,
    tx24dropframecountbysw bigint,
    tx24dropframecountbyhw bigint,
    rx5dropframecountbysw bigint,
    tx5dropframecountbysw bigint,
    tx5dropframecountbyhw bigint,
    rxwireddropframecountbysw bigint,
    txwireddropframecountbysw bigint,
    txwireddropframecountbyhw bigint,
    rx24retryframecount bigint,
    tx24retryframecount bigint,
    rx5retryframecount bigint,
    tx5retryframecount bigint,
    rxwiredretryframecount bigint,
    txwiredretryframecount bigint,
    rx24utilization numeric,
    tx24utilization numeric,
    rx5utilization numeric,
    tx5utilization numeric,
    interference24utilization numeric,
    interference5utilization numeric,
    rx24airtime numeric,
    tx24airtime numeric,
    rx5airtime numeric,
    tx5airtime numeric,
    rx24bytecount bigint,
    tx24bytecount bigint,
    rx5bytecount bigint,
    tx5bytecount bigint,
    rxwiredbytecount bigint,
    txwiredbytecount bigint,
    rx24retryrate numeric,
    tx24retryrate numeric,
    rx5retryrate numeric,
    tx5retryrate numeric
);
create table hm_repo_network_interface_hour (like hm_repo_network_interface including all);
create table hm_repo_network_interface_date (like hm_repo_network_interface including all);
create table hm_repo_network_interface_week (like hm_repo_network_interface including all);
create table hm_repo_network_interface_month (like hm_repo_network_interface including all);

create table hm_repo_port_interface (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    collectperiod integer,
    bcastrxframecount bigint,
    bcasttxframecount bigint,
    rxframecount bigint,
    txframecount bigint,
    crcerrorframecount bigint,
    rxdropframecountbysw bigint,
    txdropframecountbysw bigint,
    txdropframecountbyhw bigint,
    rxretryframecount bigint,
    txretryframecount bigint,
    rxbytecount bigint,
    txbytecount bigint,
    unitx24framecount bigint,
    unitx5framecount bigint,
    tx24drops bigint,
    tx5drops bigint,
    rx24utilization numeric,
    tx24utilization numeric,
    rx5utilization numeric,
    tx5utilization numeric,
    interference24utilization numeric,
    interference5utilization numeric,
    rx24airtime numeric,
    tx24airtime numeric,
    rx5airtime numeric,
    tx5airtime numeric,
    crc24errorrate numeric,
    crc5errorrate numeric,
    rx24retryrate numeric,
    rx5retryrate numeric,
    tx24retryrate numeric,
    tx5retryrate numeric
);
create table hm_repo_port_interface_hour (like hm_repo_port_interface including all);
create table hm_repo_port_interface_date (like hm_repo_port_interface including all);
create table hm_repo_port_interface_week (like hm_repo_port_interface including all);
create table hm_repo_port_interface_month (like hm_repo_port_interface including all);

create table hm_appdata_seconds (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    clientmac text,
    radiotype integer,
    packetsupload bigint,
    packetsdownload bigint,
    bytesupload bigint,
    bytesdownload bigint,
    application integer,
    seconds integer,
    osname text,
    username text,
    userprofilename text,
    vlan integer,
    ssid text,
    hostname text
);

create table hm_repo_app_data (
    owner bigint not null,
    timestamp bigint not null,
    row_index integer not null default 1,
    apmac text,
    clientmac text,
    application integer,
    ssid text,
    userprofilename text,
    username text,
    osname text,
    bytes bigint,
    seconds bigint,
    rx24bytecount bigint,
    tx24bytecount bigint,
    rx5bytecount bigint,
    tx5bytecount bigint,
    rxwiredbytecount bigint,
    txwiredbytecount bigint,
    -- Top20ApplicationGroupByUsageAxis reads the client-table spelling: same values as ...bytecount
    rx24framebytecount bigint generated always as (rx24bytecount) stored,
    tx24framebytecount bigint generated always as (tx24bytecount) stored,
    rx5framebytecount bigint generated always as (rx5bytecount) stored,
    tx5framebytecount bigint generated always as (tx5bytecount) stored,
    rxwiredframebytecount bigint generated always as (rxwiredbytecount) stored,
    txwiredframebytecount bigint generated always as (txwiredbytecount) stored
);
create table hm_repo_app_data_hour (like hm_repo_app_data including all);
create table hm_repo_app_data_date (like hm_repo_app_data including all);
create table hm_repo_app_data_week (like hm_repo_app_data including all);
create table hm_repo_app_data_month (like hm_repo_app_data including all);

create table hm_repo_app_data_all (
    owner bigint not null,
    timestamp bigint not null,
    appcode integer,
    bytes bigint
);
create table hm_repo_app_data_all_last_week (like hm_repo_app_data_all including all);

create table application (
    id bigint primary key,
    appcode integer not null,
    appname text,
    appgroupname text,
    description text
);

create table custom_application (
    id bigint primary key,
    owner bigint not null,
    appcode integer not null,
    customappname text,
    appgroupname text,
    description text,
    deletedflag boolean not null default false
);

create table application_profile (
    id bigint primary key,
    owner bigint not null
);

create table appprofile_app (
    profile_id bigint not null,
    app_id bigint not null
);

create table appprofile_custom_app (
    profile_id bigint not null,
    customapp_id bigint not null
);

create table hm_switch_port_period_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    portname text,
    collectperiod integer,
    rxbytescount bigint,
    txbytescount bigint,
    rxpacketcount bigint,
    txpacketcount bigint,
    rxunicastpackets bigint,
    rxmuticastpackets bigint,
    rxbroadcastpackets bigint,
    txunicastpackets bigint,
    txmuticastpackets bigint,
    txbroadcastpackets bigint
);

create table hm_repo_switch_period (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    portname text,
    collectperiod integer,
    rxbytescount bigint,
    txbytescount bigint,
    rxpacketcount bigint,
    txpacketcount bigint,
    rxunicastpackets bigint,
    rxmuticastpackets bigint,
    rxbroadcastpackets bigint,
    txunicastpackets bigint,
    txmuticastpackets bigint,
    txbroadcastpackets bigint
);
create table hm_repo_switch_period_hour (like hm_repo_switch_period including all);
create table hm_repo_switch_period_date (like hm_repo_switch_period including all);
create table hm_repo_switch_period_week (like hm_repo_switch_period including all);
create table hm_repo_switch_period_month (like hm_repo_switch_period including all);

create table hm_switch_port_info (
    owner bigint not null,
    mac text not null,
    portname text not null,
    porttype integer,
    voicevlans text,
    datavlans text,
    state integer,
    lineprotocol integer,
    authenticationstate integer,
    stpmode integer,
    stprole integer,
    stpstate integer,
    physicalports text,
    primary key (owner, mac, portname)
);

create table ah_new_sla_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    apname text,
    aptotal_red integer,
    aptotal_yellow integer,
    apsla_red integer,
    apsla_yellow integer,
    apairtime_red integer,
    apcrcerror_red integer,
    apretry_red integer,
    aptxdrop_red integer,
    aprxdrop_red integer,
    clienttotal_red numeric,
    clienttotal_yellow numeric,
    clientsla_red numeric,
    clientsla_yellow numeric,
    clientairtime_red numeric,
    clientscore_red numeric,
    clientscore_yellow numeric,
    clientcount integer,
    apstatus integer
);

create table hm_repo_newsla_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    apname text,
    aptotal_red bigint,
    aptotal_yellow bigint,
    apsla_red bigint,
    apsla_yellow bigint,
    apairtime_red bigint,
    apcrcerror_red bigint,
    apretry_red bigint,
    aptxdrop_red bigint,
    aprxdrop_red bigint,
    clienttotal_red numeric,
    clienttotal_yellow numeric,
    clientsla_red numeric,
    clientsla_yellow numeric,
    clientairtime_red numeric,
    clientscore_red numeric,
    clientscore_yellow numeric,
    clientcount bigint,
    apcount bigint,
    upcount bigint,
    downcount bigint
);
create table hm_repo_newsla_stats_hour (like hm_repo_newsla_stats including all);
create table hm_repo_newsla_stats_date (like hm_repo_newsla_stats including all);
create table hm_repo_newsla_stats_week (like hm_repo_newsla_stats including all);
create table hm_repo_newsla_stats_month (like hm_repo_newsla_stats including all);

create table hm_device_stats (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    averagecpu numeric,
    maxcpu numeric,
    averagemem numeric,
    maxmem numeric
);
create table hm_device_stats_hour (like hm_device_stats including all);
create table hm_device_stats_date (like hm_device_stats including all);
create table hm_device_stats_week (like hm_device_stats including all);
create table hm_device_stats_month (like hm_device_stats including all);
create table hm_cpu_memory_usage (
    owner bigint not null,
    timestamp bigint not null,
    cpuusage numeric,
    memusage numeric
);

create table hm_repo_hmcpumem (like hm_cpu_memory_usage including all);
create table hm_repo_hmcpumem_hour (like hm_cpu_memory_usage including all);
create table hm_repo_hmcpumem_date (like hm_cpu_memory_usage including all);
create table hm_repo_hmcpumem_week (like hm_cpu_memory_usage including all);
create table hm_repo_hmcpumem_month (like hm_cpu_memory_usage including all);

create table hm_domain (
    id bigint primary key
);

-- joined unqualified with the application tables: no timestamp/clientmac/application/bytes/... columns here
create table hm_repo_rowup_job (
    owner bigint not null,
    groupname text not null,
    sample integer not null,
    starttime bigint not null,
    endtime bigint not null,
    result integer not null default -1,
    taskgroupid bigint,
    message text
);

create table hm_repo_rowup_status (
    owner bigint not null,
    groupname text,
    starttime bigint,
    timestamp bigint,
    laststarttime bigint
);

create table hm_repo_rowup_log (
    owner bigint not null,
    groupname text,
    sample integer,
    starttime bigint,
    endtime bigint,
    result integer,
    message text,
    timestamp bigint
);

create table hm_repo_rollup_record (
    checktimes integer not null default 0,
    granularity integer not null,
    lastchangedtime bigint,
    metrixgroup text not null,
    owner bigint not null,
    result integer,
    rollupmode integer,
    timezone integer,
    timestamp bigint
);

-- network_device_history, hive_ap, map_node, cwp and application are joined beside metric tables: no metric column names in them

create table network_device_history (
    mac text not null,
    owner bigint not null,
    begintimestamp timestamp with time zone,
    endtimestamp timestamp with time zone,
    networkpolicy bigint,
    tags text[],
    topologygroup bigint[],
    milliseconds2gmt bigint
);

create table hive_ap (
    id bigint primary key,
    owner bigint not null,
    macaddress text not null,
    hostname text,
    location text,
    map_container_id bigint,
    hiveapmodel integer,
    devicetype integer,
    hiveaptype integer,
    template_id bigint,
    softwareversion text
);

create table map_node (
    id bigint primary key,
    parent_map_id bigint,
    owner bigint,
    mapname text,
    apid text
);

create table cwp (
    id bigint primary key,
    cwpname text
);

create table ssid_profile (
    id bigint primary key,
    owner bigint not null,
    ssid text,
    authentication integer
);

create table config_template_ssid (
    config_template_id bigint not null,
    ssid_profile_id bigint not null
);

create table hm_auditlog (
    owner bigint not null,
    logtimestamp bigint not null,
    userowner text,
    hostip text,
    status integer,
    opeationcomment text
);

create table ah_report_compliance (
    owner bigint not null,
    apmac text,
    status integer
);

-- the three view_hm_repo_* below have no source among these tables, so they are plain tables
create table view_hm_repo_alarm (
    owner bigint not null,
    apmac text,
    alarmseverity integer
);

create table view_hm_repo_clientfail (
    owner bigint not null,
    timestamp bigint not null,
    apmac text,
    remoteid text,
    clientusername text,
    ssid text,
    eventtype integer,
    objecttype integer,
    currentstate integer,
    code integer
);

create table view_hm_repo_deviceuserd (
    owner bigint not null,
    clientdevicemac bigint,
    apmac bigint,
    lastseen timestamp,
    os_type text,
    vendor text,
    username text,
    clienthostname text
);

-- hive_ap is joined beside this view (DeviceTypeCondition), so its column is not named softver
create view view_hm_repo_hiveap as
    select macaddress as apmac, softwareversion as softver, owner
    from hive_ap;

-- per application: the value of p_group with the largest p_metric
create or replace function f_query_app_bandwidth_top(p_from text, p_where text, p_group text, p_metric text)
returns table (application integer, top_value text)
language plpgsql
as $$
begin
    return query execute
        'select distinct on (t.application) t.application::integer, t.top_value::text'
        || ' from (select application, ' || p_group || ' as top_value, ' || p_metric || ' as metric'
        || ' from ' || p_from || ' where ' || p_where
        || ' group by application, ' || p_group || ') t'
        || ' where t.top_value is not null'
        || ' order by t.application, t.metric desc nulls last';
end;
$$;

-- per user: the application with most bytes and the client MAC of the latest row, heaviest users first
create or replace function f_bwuser(p_from text, p_where text)
returns table (username text, application integer, clientmac text)
language plpgsql
as $$
begin
    return query execute
        'with d as (select username, application, clientmac, bytes, timestamp'
        || ' from ' || p_from || ' where ' || p_where || '),'
        || ' u as (select username, sum(bytes) as bytes from d group by username),'
        || ' a as (select distinct on (username) username, application from d'
        || ' group by username, application order by username, sum(bytes) desc nulls last),'
        || ' c as (select distinct on (username) username, clientmac from d'
        || ' order by username, timestamp desc)'
        || ' select u.username::text, a.application::integer, c.clientmac::text'
        || ' from u left join a on a.username is not distinct from u.username'
        || ' left join c on c.username is not distinct from u.username'
        || ' order by u.bytes desc nulls last';
end;
$$;

-- per application: top user, SSID, network device (apmac) and client by bytes, and that client's host name
create or replace function f_query_app_info_notime(p_from text, p_where text)
returns table (application integer, top_user text, top_ssid text, top_device text, top_client text, top_hostname text)
language plpgsql
as $$
declare
    -- the metric table (or its minute subquery alias) is the first FROM item; its owner finds the host name
    v_alias text := substring(split_part(p_from, ',', 1) from '([A-Za-z0-9_]+)\s*$');
begin
    return query execute
        'with d as (select application, username, ssid, apmac, clientmac, bytes, '
        || v_alias || '.owner as owner from ' || p_from || ' where ' || p_where || '),'
        || ' u as (select distinct on (application) application, username as v from d where username is not null'
        || ' group by application, username order by application, sum(bytes) desc nulls last),'
        || ' s as (select distinct on (application) application, ssid as v from d where ssid is not null'
        || ' group by application, ssid order by application, sum(bytes) desc nulls last),'
        || ' n as (select distinct on (application) application, apmac as v from d where apmac is not null'
        || ' group by application, apmac order by application, sum(bytes) desc nulls last),'
        || ' c as (select distinct on (application) application, clientmac as v, owner from d where clientmac is not null'
        || ' group by application, clientmac, owner order by application, sum(bytes) desc nulls last)'
        || ' select a.application::integer, u.v::text, s.v::text, n.v::text, c.v::text,'
        || ' coalesce(nullif(i.hostname, ''''), c.v)::text'
        || ' from (select distinct application from d) a'
        || ' left join u on u.application is not distinct from a.application'
        || ' left join s on s.application is not distinct from a.application'
        || ' left join n on n.application is not distinct from a.application'
        || ' left join c on c.application is not distinct from a.application'
        || ' left join client_device_info i on i.owner = c.owner and i.mac = c.v'
        || ' order by 1';
end;
$$;

-- ===== Rollup: per-group rollup functions and the hourly pass (jobs in hm_repo_rowup_job) =====

-- rolls one period of a family's finer table into the coarser one for an owner: granularity 2 base -> _hour,
-- 3/4 _hour -> _date, 5/6 _date -> _week, 7/8 _date -> _month (1 = upload -> base: the base tables are written by the
-- upload, nothing to do). The period starts at p_time_stamp and ends at p_ap_end when it is set, else one hour, day,
-- week or month (local month of p_timezoneoffset hours) later. Rows of the period are replaced. Text and integer
-- columns (but collectperiod) are kept as dimensions; bigint counters, collectperiod and *airtime seconds are summed,
-- rssi and numeric rates averaged, numeric max* columns maximised; generated columns are left to the table.
create or replace function f_repo_roll_up(p_family text, p_time_stamp bigint, p_time_granularity integer,
    p_owner bigint, p_timezoneoffset integer, p_ap_end bigint)
returns boolean
language plpgsql
as $$
declare
    v_from text := p_family || case when p_time_granularity = 2 then '' when p_time_granularity <= 4 then '_hour'
        else '_date' end;
    v_to text := p_family || case when p_time_granularity = 2 then '_hour' when p_time_granularity <= 4 then '_date'
        when p_time_granularity <= 6 then '_week' else '_month' end;
    v_local timestamp := to_timestamp(p_time_stamp / 1000.0) at time zone 'UTC' + make_interval(hours => p_timezoneoffset);
    v_end bigint := case when coalesce(p_ap_end, 0) > 0 then p_ap_end
        when p_time_granularity = 2 then p_time_stamp + 3600000
        when p_time_granularity <= 4 then p_time_stamp + 86400000
        when p_time_granularity <= 6 then p_time_stamp + 604800000
        else p_time_stamp + (extract(epoch from (v_local + interval '1 month') - v_local) * 1000)::bigint end;
    v_cols text;
    v_select text;
    v_group text;
begin
    if p_time_granularity < 2 then
        return true;
    end if;
    select string_agg(column_name, ', ' order by ordinal_position),
           string_agg(case when kind = 'dim' then column_name else kind || '(' || column_name || ')' end, ', '
               order by ordinal_position),
           string_agg(column_name, ', ' order by ordinal_position) filter (where kind = 'dim')
      into v_cols, v_select, v_group
      from (select attname as column_name, attnum as ordinal_position,
                   case when atttypid = 'text'::regtype or (atttypid = 'integer'::regtype and attname <> 'collectperiod') then 'dim'
                        when attname like '%airtime' then 'sum'
                        when attname = 'rssi' or (atttypid = 'numeric'::regtype and attname not like 'max%') then 'avg'
                        when atttypid = 'numeric'::regtype then 'max' else 'sum' end as kind
              from pg_attribute
             where attrelid = v_to::regclass and attnum > 0 and not attisdropped and attgenerated = ''
               and attname not in ('owner', 'timestamp')) c;
    execute format('delete from %I where owner = $1 and timestamp >= $2 and timestamp < $3', v_to)
        using p_owner, p_time_stamp, v_end;
    execute format('insert into %I (owner, timestamp, %s) select owner, $2, %s from %I'
        || ' where owner = $1 and timestamp >= $2 and timestamp < $3 group by owner%s',
        v_to, v_cols, v_select, v_from, coalesce(', ' || v_group, ''))
        using p_owner, p_time_stamp, v_end;
    return true;
end;
$$;

create or replace function f_client_data_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_client_data', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_app_data_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_app_data', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_network_device_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_network_interface', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
       and f_repo_roll_up('hm_repo_port_interface', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_network_port_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_switch_period', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_newsla_stats_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_newsla_stats', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_hmcpumemory_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_repo_hmcpumem', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

create or replace function f_apcpumemory_roll_up(p_time_stamp bigint, p_time_granularity integer, p_owner integer,
    p_timezoneoffset integer, p_ap_end bigint)
returns boolean language sql as $$
    select f_repo_roll_up('hm_device_stats', p_time_stamp, p_time_granularity, p_owner, p_timezoneoffset, p_ap_end)
$$;

-- the metric groups of CheckPreviousJob.GroupNameList with their functions, for the hourly pass
create view hm_repo_rowup_group as
select * from (values
    ('ClientDataImpl', '{f_client_data_roll_up}'::text[]), ('AppDataImpl', '{f_app_data_roll_up}'),
    ('NetworkDeviceImpl', '{f_network_device_roll_up}'), ('NetworkPortImpl', '{f_network_port_roll_up}'),
    ('SlaDataImpl', '{f_newsla_stats_roll_up}'), ('CpuMemDataImpl', '{f_hmcpumemory_roll_up,f_apcpumemory_roll_up}')
) g (groupname, functions);

-- every owner of hm_domain gets a cursor per group (hm_repo_rowup_status.starttime: the first hour not yet given a
-- job), starting at the hour of p_time; existing cursors stay
create or replace function f_init_rowup_v2(p_time bigint)
returns integer
language plpgsql
as $$
declare
    v_count integer;
begin
    insert into hm_repo_rowup_status (owner, groupname, starttime, timestamp)
    select d.id, g.groupname, p_time / 3600000 * 3600000, (extract(epoch from now()) * 1000)::bigint
      from hm_domain d, hm_repo_rowup_group g
     where not exists (select 1 from hm_repo_rowup_status s where s.owner = d.id and s.groupname = g.groupname);
    get diagnostics v_count = row_count;
    return v_count;
end;
$$;

-- from each cursor up to the hour p_task_group (default: the current hour) one job (result -1) per whole hour
-- (sample 2) and per UTC day (3), week from Monday (4) and month (5) that ends in that stretch; the cursors move on,
-- keeping where they stood (laststarttime). ApplicationRollup runs before f_rowup_all_v2 rolls the pass's hours, so
-- AppDataImpl's day, week and month jobs come one pass later: those that end in the stretch of the pass before
create or replace function f_create_rowup_job_v2(p_task_group bigint default (extract(epoch from now()) * 1000)::bigint / 3600000 * 3600000)
returns integer
language plpgsql
as $$
declare
    v_count integer;
begin
    insert into hm_repo_rowup_job (owner, groupname, sample, starttime, endtime, result, taskgroupid)
    select s.owner, s.groupname, p.sample, p.starttime, p.endtime, -1, p_task_group
      from hm_repo_rowup_status s,
           lateral (select 2 as sample, h as starttime, h + 3600000 as endtime
                      from generate_series(s.starttime, p_task_group - 3600000, 3600000) h
                    union all
                    select distinct x.sample, x.starttime, x.endtime
                      from (select case when s.groupname = 'AppDataImpl' then coalesce(s.laststarttime, s.starttime)
                                        else s.starttime end as first,
                                   case when s.groupname = 'AppDataImpl' then s.starttime else p_task_group end as last) r,
                           generate_series(r.first, r.last - 3600000, 3600000) h,
                           lateral (select t, sample, (extract(epoch from date_trunc(unit, t)) * 1000)::bigint as starttime,
                                           (extract(epoch from date_trunc(unit, t) + ('1 ' || unit)::interval) * 1000)::bigint as endtime
                                      from (values (3, 'day'), (4, 'week'), (5, 'month')) u(sample, unit),
                                           (select to_timestamp(h / 1000) at time zone 'UTC' as t) tt) x
                     where x.endtime <= r.last) p
     where s.starttime < p_task_group;
    get diagnostics v_count = row_count;
    update hm_repo_rowup_status set laststarttime = starttime, starttime = p_task_group,
        timestamp = (extract(epoch from now()) * 1000)::bigint
     where starttime < p_task_group;
    return v_count;
end;
$$;

-- p_result 1 (doing) claims the group's new jobs of the sample in the pass and returns how many; 0 (success) or 2
-- (failure) closes the group's claimed jobs with the message, logs them and returns how many
create or replace function f_update_rowup_job_v2(p_group text, p_sample integer, p_result integer, p_message text,
    p_task_group bigint)
returns integer
language plpgsql
as $$
declare
    v_count integer;
begin
    if p_result = 1 then
        update hm_repo_rowup_job set result = 1
         where groupname = p_group and sample = p_sample and taskgroupid = p_task_group and result = -1;
        get diagnostics v_count = row_count;
        return v_count;
    end if;
    with done as (
        update hm_repo_rowup_job set result = p_result, message = p_message
         where groupname = p_group and sample = p_sample and taskgroupid = p_task_group and result = 1
        returning *)
    insert into hm_repo_rowup_log (owner, groupname, sample, starttime, endtime, result, message, timestamp)
    select owner, groupname, sample, starttime, endtime, result, message, (extract(epoch from now()) * 1000)::bigint
      from done;
    get diagnostics v_count = row_count;
    return v_count;
end;
$$;

-- runs the new jobs of the pass p_task_group (default: the current hour), hours first, with their group's functions
-- at the rollup granularity of the job's sample (2 hour, 3 day, 5 week, 7 month, UTC); each job ends 0 (success) or
-- 2 (failure, with the error) and is logged; returns the number of jobs run
create or replace function f_rowup_all_v2(p_task_group bigint default (extract(epoch from now()) * 1000)::bigint / 3600000 * 3600000)
returns integer
language plpgsql
as $$
declare
    j record;
    f text;
    v_ok boolean;
    v_one boolean;
    v_message text;
    v_count integer := 0;
begin
    for j in select ctid as rid, * from hm_repo_rowup_job where taskgroupid = p_task_group and result = -1
              order by sample, starttime, owner, groupname loop
        v_ok := true;
        v_message := '';
        begin
            for f in select unnest(functions) from hm_repo_rowup_group where groupname = j.groupname loop
                execute format('select %I($1, $2, $3, 0, 0)', f) into v_one
                    using j.starttime, case j.sample when 3 then 3 when 4 then 5 when 5 then 7 else j.sample end, j.owner::integer;
                v_ok := v_ok and coalesce(v_one, false);
            end loop;
        exception when others then
            v_ok := false;
            v_message := sqlerrm;
        end;
        update hm_repo_rowup_job set result = case when v_ok then 0 else 2 end, message = v_message
         where ctid = j.rid;
        insert into hm_repo_rowup_log (owner, groupname, sample, starttime, endtime, result, message, timestamp)
        values (j.owner, j.groupname, j.sample, j.starttime, j.endtime, case when v_ok then 0 else 2 end, v_message,
                (extract(epoch from now()) * 1000)::bigint);
        v_count := v_count + 1;
    end loop;
    return v_count;
end;
$$;

-- migration of a database without rollup records: the hourly pass over the last 8 days for every owner, then one
-- record (result 0 = ok) per owner, group and sample with the start of the last period rolled up
create or replace function f_migration_from_darkar_to_firenze()
returns integer
language plpgsql
as $$
declare
    v_count integer;
begin
    perform f_init_rowup_v2((extract(epoch from now()) * 1000)::bigint - 8 * 86400000);
    perform f_create_rowup_job_v2();
    perform f_rowup_all_v2();
    insert into hm_repo_rollup_record (checktimes, granularity, lastchangedtime, metrixgroup, owner, result, rollupmode,
        timezone, timestamp)
    select 0, sample, max(starttime), groupname, owner, 0, 1, 0, (extract(epoch from now()) * 1000)::bigint
      from hm_repo_rowup_job where result = 0 group by owner, groupname, sample;
    get diagnostics v_count = row_count;
    return v_count;
end;
$$;
