-- Tables of the workflow engine, with the columns its DAOs name.

CREATE TABLE workflow_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    status VARCHAR(50) NOT NULL,
    content BLOB,
    content_type VARCHAR(50),
    process_id BIGINT,
    linked_object_service_name VARCHAR(255),
    linked_object_service_version VARCHAR(50),
    linked_object_name VARCHAR(255)
);

CREATE TABLE workflow_instance_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    workflow_id BIGINT NOT NULL,
    instance_guid VARCHAR(255) NOT NULL,
    status VARCHAR(50) NOT NULL,
    linked_key VARCHAR(4000),
    linked_service VARCHAR(255),
    linked_operation VARCHAR(255),
    linked_service_version VARCHAR(50),
    initiated_date TIMESTAMP,
    completed_date TIMESTAMP,
    additional_info VARCHAR(4000),
    workflow_context CLOB,
    parallel_execution_counter INT DEFAULT 0 NOT NULL
);

CREATE TABLE workflow_task_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    instance_id BIGINT NOT NULL,
    task_id VARCHAR(255) NOT NULL,
    task_description VARCHAR(255),
    task_type VARCHAR(100),
    current_status VARCHAR(50),
    initiated_date TIMESTAMP,
    completed_date TIMESTAMP,
    additional_info CLOB,
    node_context CLOB,
    is_retry_allowed BOOLEAN DEFAULT FALSE NOT NULL,
    retry_type VARCHAR(50),
    created_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE workflow_gateway_join_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    instance_id BIGINT NOT NULL,
    gateway_join_element_id VARCHAR(255) NOT NULL,
    completed_sequences_count INT NOT NULL,
    workflow_context CLOB,
    created_date TIMESTAMP NOT NULL,
    updated_date TIMESTAMP NOT NULL,
    CONSTRAINT uq_gateway_join UNIQUE (instance_id, gateway_join_element_id)
);

CREATE TABLE workflow_event (
    id VARCHAR(64) PRIMARY KEY,
    workflow_instance_id VARCHAR(255),
    throw_signal_event_id VARCHAR(255),
    topic_name CLOB,
    payload CLOB,
    created_date TIMESTAMP,
    is_processed INT DEFAULT 0 NOT NULL
);
